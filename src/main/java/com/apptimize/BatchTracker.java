/*
 * Records URIs while the loader reads a batch. It subclasses the resolver so that each fromUri
 * call first notes the URI, if the loader supports its scheme, and then resolves it as usual.
 * takeUris hands over what was noted and starts a fresh list, and reset discards it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The loader's store while it reads a batch of image changes: it notes each URI the changes name that the loader
 * can fetch.
 */
class BatchTracker extends DrawableUriResolver {
    private final List<URI> uris = new ArrayList<URI>();

    BatchTracker(ImageLoader loader) {
        super(loader);
    }

    void reset() {
        uris.clear();
    }

    List<URI> takeUris() {
        // Returns a copy and clears the list, so the next batch starts empty. Duplicate URIs
        // appear once for each time they were resolved.
        List<URI> taken = new ArrayList<URI>(uris);
        uris.clear();
        return taken;
    }

    @Override
    public Drawable fromUri(URI uri) {
        if (ImageLoader.isSupportedScheme(uri.getScheme())) {
            uris.add(uri);
        }
        // Resolution is the superclass's in every case; noting a URI never changes what is
        // returned.
        return super.fromUri(uri);
    }
}
