/*
 * Converts an image property between JSON of the form {"uri": ...} and an Element, using a
 * DrawableStore to turn URIs into drawables and drawables back into URIs. converterFor captures
 * the given store, builds the converter and passes it to JsonEntityConverter.wrap. Every later
 * read or write then goes through that store. Reading needs a "uri" key and a parseable URI.
 * Writing calls the image's drawTo on the store before asking the store for a URI.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image property's JSON value: an object naming the image's URI. Through a store, the URI is read as the image
 * it holds (a placeholder until it is loaded) and an image is written as its URI.
 */
class ImageJsonType extends JsonType<JSONObject> {
    static final String URI_KEY = "uri";
    /**
     * Shared instance; the private constructor leaves this as the only one.
     */
    static final ImageJsonType DEFAULT = new ImageJsonType();

    private ImageJsonType() {
        super(JSONObject.class);
    }

    @SuppressWarnings("unchecked")
    static Converter<JSONObject, Element> converterFor(final DrawableStore store) {
        return JsonEntityConverter.wrap(new Converter<JSONObject, Element>() {
            @Override
            public Element deserialize(JSONObject json) {
                try {
                    // A missing "uri" key makes getString throw JSONException, and a malformed
                    // string makes the URI constructor throw URISyntaxException; both end in
                    // BindingException.
                    Drawable drawable = store.fromUri(new URI(json.getString(URI_KEY)));
                    // Only a BitmapDrawable counts as loaded; any other result, null included,
                    // yields a PlaceholderElement.
                    return drawable instanceof BitmapDrawable ? new DrawableResult(null, (BitmapDrawable) drawable)
                            : new PlaceholderElement();
                } catch (JSONException | URISyntaxException e) {
                    throw new BindingException();
                }
            }

            @Override
            public JSONObject serialize(Element image) {
                // drawTo runs before getDrawable and toUri, so the store has been handed the image
                // before its URI is looked up.
                image.drawTo(store);
                Drawable drawable = image.getDrawable(null);
                try {
                    // With no drawable the result is an empty object, and deserialize would reject
                    // that object because it has no "uri" key.
                    return drawable == null ? new JSONObject()
                            : new JSONObject().put(URI_KEY, store.toUri(drawable).toString());
                } catch (JSONException | URISyntaxException e) {
                    throw new BindingException();
                }
            }

            @Override
            public Class<JSONObject> getJsonType() {
                return JSONObject.class;
            }

            @Override
            public Class<? extends Element> getEntityType() {
                return Element.class;
            }
        });
    }
}
