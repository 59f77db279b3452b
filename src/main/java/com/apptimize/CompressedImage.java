/*
 * Carries one JPEG-encoded image with the region it covers, the scale applied to the source and
 * whether it is the whole frame.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CompressedImage {

    public ByteArrayOutputStream jpegData;
    public Rect region;
    public double scale;
    public boolean fullFrame;
    final ImageCompressor compressor;
    public static boolean traceEnabled;

    /**
     * jpegData and region remain null until ImageCompressor sets them.
     */
    public CompressedImage(ImageCompressor c) {
        compressor = c;
        fullFrame = false;
        scale = 1.0;
    }
}
