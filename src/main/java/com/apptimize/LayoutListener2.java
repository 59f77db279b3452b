package com.apptimize;

import android.view.ViewTreeObserver;

class LayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener {

	final private ScreenRoot viewInfo;

	LayoutListener2(ScreenRoot viewInfo) {
		this.viewInfo = viewInfo;
	}

	@Override
	public void onGlobalLayout() {
		viewInfo.layoutHandler.onLayout();
	}

}
