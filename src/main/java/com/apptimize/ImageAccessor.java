/*
 * Wraps a drawable accessor for ImageViews. get returns a placeholder unless the view shows a
 * BitmapDrawable, which it hands to the store before wrapping it. set first reads the current
 * value through get, so that step can store the current bitmap too. It then asks the image for a
 * drawable given that current value and writes the result to the view.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView's drawable as an image value: read, it is kept in the store; written, the image's drawable is shown.
 */
class ImageAccessor implements Accessor<Element, ImageView> {
    private final DrawableStore store;
    private final Accessor<Drawable, ImageView> drawable;

    ImageAccessor(DrawableStore store, Accessor<Drawable, ImageView> drawable) {
        this.store = store;
        this.drawable = drawable;
    }

    @Override
    public Class<ImageView> getViewClass() {
        return drawable.getViewClass();
    }

    @Override
    public Element get(ImageView view) {
        Drawable current = drawable.get(view);
        if (!(current instanceof BitmapDrawable)) {
            return new PlaceholderElement();
        }
        store.storeDrawable(current);
        return new DrawableResult(null, (BitmapDrawable) current);
    }

    @Override
    public void set(ImageView view, Element image) throws AccessorException {
        drawable.set(view, image.getDrawable(get(view)));
    }
}
