/*
 * Maps drawables to URIs and back: storeDrawable adds one, toUri names it, fromUri returns it, and
 * getResources exposes the resources it uses.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Keeps drawables by URI: an image change names its image by URI, and a view's drawable gets one.
 */
interface DrawableStore {
    URI toUri(Drawable drawable) throws URISyntaxException;

    void storeDrawable(Drawable drawable);

    Drawable fromUri(URI uri);

    Resources getResources();
}
