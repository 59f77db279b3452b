/*
 * Maps drawables to URIs and back for an ImageLoader, using the loader's uriByDrawable and
 * drawableCache maps. toUri gives each new drawable a numbered URI, storeDrawable adds the
 * drawable to the cache under that URI, and fromUri reads it back. Every map access is
 * synchronized on the ImageLoader, so these methods lock the same monitor.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

class DrawableUriResolver implements DrawableStore {
    DrawableUriResolver(ImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        URI uri;
        // The check and the insert run under one lock, so two threads asking for the same new
        // drawable cannot each create a URI for it.
        synchronized (imageLoader) {
            if(imageLoader.uriByDrawable.containsKey(drawable)) {
                uri = imageLoader.uriByDrawable.get(drawable);
            } else {
                // The number is the map size at insertion: the first drawable gets 0 and the
                // second gets 1. A drawable seen before gets its existing URI back.
                int i = imageLoader.uriByDrawable.size();
                // Uses the scheme, scheme-specific-part, fragment constructor, which throws
                // URISyntaxException if the scheme in labels[1] is not valid.
                uri = new URI(labels[1], Integer.toString(i), null);
                imageLoader.uriByDrawable.put(drawable, uri);
            }
        }
        return uri;
    }

    @Override
    public void storeDrawable(Drawable drawable) {
        URI uri;
        // Java monitors are reentrant, so calling toUri here takes the same lock again. Assigning
        // the URI and caching the drawable therefore form one atomic step.
        synchronized (imageLoader) {
            try {
                uri = toUri(drawable);
            } catch (URISyntaxException e) {
                Logger.error(ImageLoader.TAG, labels[0]);
                // The failure is logged and then rethrown unchecked, because the interface method
                // declares no checked exception.
                throw new RuntimeException(e);
            }

            imageLoader.drawableCache.put(uri, drawable);
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        Drawable drawable;
        synchronized (imageLoader) {
            drawable = imageLoader.drawableCache.get(uri);
        }
        return drawable;
    }

    @Override
    public Resources getResources() {
        // Delegated straight to the loader without taking the lock.
        return imageLoader.getResources();
    }

    final ImageLoader imageLoader;
    /**
     * Filled once in the static block below; index 1 is the URI scheme and index 0 the error log
     * message.
     */
    private static final String[] labels;

    static {
        labels = new String[2];
        labels[0] = decode("");
        labels[1] = decode("");
    }

    // Strings are stored XOR-scrambled with a rolling five-value key.
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 0 uses 106
        // and index 5 uses 106 again; the result is interned.
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
