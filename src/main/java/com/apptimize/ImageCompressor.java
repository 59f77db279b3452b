/*
 * Scales bitmaps so their longer side is 700 pixels and encodes them as JPEG, either whole or
 * cropped to a region found by RegionDetector.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    private RegionDetector regionDetector = new RegionDetector();

    /**
     * Smaller images are enlarged too: a 1400x1000 bitmap gives 0.5, a 350x200 one gives 2.0.
     */
    private double computeScale(Bitmap bitmap) {
        return 700.0/(Math.max(bitmap.getWidth(), bitmap.getHeight()));
    }

    private Bitmap scaleBitmap(Bitmap image, double scale) {
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 1000*0.5 gives 500.
        int height = (int)(image.getHeight()*scale + 0.5);
        int width = (int)(image.getWidth()*scale + 0.5);
        return Bitmap.createScaledBitmap(image, width, height, true /*filter*/);
    }

    private CompressedImage createCompressed(Bitmap bitmap, double scale, Rect region, boolean fullFrame, int jpegQuality) {
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, jpegData);
        CompressedImage image = new CompressedImage(this);
        image.jpegData = jpegData;
        image.region = region;
        image.scale = scale;
        image.fullFrame = fullFrame;
        return image;
    }

    public CompressedImage compress(Bitmap image, boolean checkHash)  {
        boolean cond = CompressedImage.traceEnabled;
        double scale = computeScale(image);
        // checkHash selects quality 30 instead of 80.
        int jpegQuality = checkHash ? 30 : 80;

        Bitmap scaled = scaleBitmap(image, scale);
        // The detected region is discarded; the whole scaled bitmap is encoded as a full frame.
        regionDetector.detectRegion(scaled);
        CompressedImage compressed = createCompressed(scaled, scale, new Rect(0, 0, scaled.getWidth(), scaled.getHeight()),
                                                      true, jpegQuality);
        if (cond) {
            AbstractTask.active = !AbstractTask.active;
        }
        return compressed;
    }

    public CompressedImage compressCropped(Bitmap image) {
        double scale = computeScale(image);
        Bitmap scaled = scaleBitmap(image, scale);
        int jpegQuality = 80;

        // The region is in scaled-bitmap coordinates, and returning null means no crop was found.
        Rect r = regionDetector.detectRegion(scaled);
        if (r == null) {
            return null;
        }

        Bitmap cropped = cropBitmap(scaled, r);
        return createCompressed(cropped, scale, r, false, jpegQuality);
    }

    private Bitmap cropBitmap(Bitmap bitmap, Rect r) {
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.right-r.left, r.bottom-r.top);
    }
}
