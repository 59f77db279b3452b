/*
 * Compares each screenshot's pixels with the previous one's and returns the bounding box of the
 * differences. The latest pixels always become the next baseline, whatever the result, so each
 * result depends on the call before it.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds the part of a screenshot that changed since the previous one: the bounds of the pixels that differ,
 * the whole frame when its size changed or there was none, and null when nothing changed.
 */
class RegionDetector {
    private int[] previous;
    private int previousWidth;
    private int previousHeight;

    Rect detectRegion(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect region = new Rect(0, 0, width, height);
        // With no previous frame, or a different size, the full-frame rect built above is returned
        // unchanged.
        if (previous != null && width == previousWidth && height == previousHeight) {
            // Starts the box inverted, so the first differing pixel sets all four edges.
            int left = width;
            int top = height;
            int right = 0;
            int bottom = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (pixels[y * width + x] != previous[y * width + x]) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        // Right and bottom are exclusive, as Rect expects; for example, a single
                        // changed pixel at (3, 5) gives Rect(3, 5, 4, 6).
                        right = Math.max(right, x + 1);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
            // right stays 0 only when no pixel differed, since any difference makes it at least 1.
            region = right == 0 ? null : new Rect(left, top, right, bottom);
        }
        // The new array is kept as the baseline; nothing else holds it, so the next call's
        // comparison can't be changed from outside.
        previous = pixels;
        previousWidth = width;
        previousHeight = height;
        return region;
    }
}
