package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener {

	final private ViewHolder viewInfo;

	LayoutListener2(ViewHolder viewInfo) {
		this.viewInfo = viewInfo;
	}

	@Override
	public void onGlobalLayout() {
		viewInfo.layoutHandler.onLayout();
	}

}
