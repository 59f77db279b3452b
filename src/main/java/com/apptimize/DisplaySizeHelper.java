/*
 * Writes a display's real size in pixels into a Point that the caller supplies.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.Display;

class DisplaySizeHelper {
    public static void fillRealSize(Display display, Point point) {
        display.getRealSize(point);
    }
}
