package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Passes a loaded image on to its {@link ImageLoader}.
 */
public class ImageCallback
{

    final ImageLoader loader;

    ImageCallback ( final ImageLoader loader ) {
        this.loader = loader;
    }

    /**
     * Call this when an image has been loaded; it is handed to the loader.
     *
     * @param uri The location the image was loaded from.
     *
     * @param bitmap The decoded image.
     *
     * @param sdkFunctionId The id that came with the load request.
     */
    public void onImageLoaded(URI uri, Bitmap bitmap, int sdkFunctionId) {
        this.loader.loadBitmap(uri, bitmap, sdkFunctionId);
    }


}
