package com.apptimize;

import android.view.Display;

/**
 * Util class for Android Displays.
 */
class DisplayUtils {

    /**
     * Gets the rotation of a Display.
     * @param display {@link Display} used to retrieve the rotation.
     * @return {@link Display}'s rotation as returned by {@link Display#getRotation()}.
     */
    public static int getDisplayRotation(final Display display) {
        return display.getRotation();
    }
}
