/*
 * Forwards each global layout pass of a view tree to the layout handler of the ScreenRoot it was
 * built with.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final private ScreenRoot viewInfo;

	GlobalLayoutListener(ScreenRoot viewInfo) {
		this.viewInfo = viewInfo;
	}

	@Override
	public void onGlobalLayout() {
		viewInfo.layoutHandler.onLayout();
	}

}
