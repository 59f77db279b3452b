/*
 * Keeps an ordered list of view property bindings and looks them up by name and view class. The
 * constructor adds text, lets the image view bindings add theirs, then adds visibility and minimum
 * height and width; register puts a binding at the front of the list so it wins lookups.
 * findBinding takes the first match in list order, and describeProperties reads every binding
 * whose view class fits the view.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editable view properties and the setters tied to them: text, visibility and minimum size.
 */
class PropertyResolver {
    private final List<ViewPropertyBinding<?, ?, ?>> bindings = new ArrayList<ViewPropertyBinding<?, ?, ?>>();

    PropertyResolver(View root, ImageLoader loader) {
        bindings.add(ViewPropertyBinding.create("text", new JsonType<String>(String.class), new TextConverter(),
                ViewAccessors.forProperty(TextView.class, CharSequence.class, "text")));
        // Passes this resolver so the image view bindings can add or register their own bindings
        // while the list is being built.
        ImageViewBindings.bindImageView(this, loader);
        bindings.add(ViewPropertyBinding.createWithClass("visibility",
                new NumberJsonType(TypeConverter.of(Number.class)), View.class));
        // One converter built from the root view's resources is shared by both minimum size
        // bindings.
        NumberJsonType dp = new NumberJsonType(DensityConverter.forDensity(root.getResources()));
        bindings.add(ViewPropertyBinding.createWithClass("minimumHeight", dp, View.class));
        bindings.add(ViewPropertyBinding.createWithClass("minimumWidth", dp, View.class));
    }

    void add(ViewPropertyBinding<?, ?, ?> binding) {
        bindings.add(binding);
    }

    // A binding found before those added, for a view class that shares their names.
    <S, T, V> ViewPropertyBinding<S, T, V> register(ViewPropertyBinding<S, T, V> binding) {
        // Index 0 puts the binding ahead of all others, so findBinding picks it over any binding
        // with the same name; the most recent registration wins.
        bindings.add(0, binding);
        return binding;
    }

    void bindMethod(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        binding.addMethod(method);
    }

    // The view's property of this name, or null.
    ViewPropertyBinding<?, ?, ?> findBinding(View view, String name) {
        for (ViewPropertyBinding<?, ?, ?> binding : bindings) {
            // Both the name and the view class must match; for example, "text" finds its binding
            // only for TextView instances and their subclasses.
            if (binding.getName().equals(name) && binding.getAccessor().getViewClass().isInstance(view)) {
                return binding;
            }
        }
        return null;
    }

    // The view's properties with their current values.
    JSONArray describeProperties(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        for (ViewPropertyBinding<?, ?, ?> binding : bindings) {
            if (binding.getAccessor().getViewClass().isInstance(view)) {
                JSONObject json = binding.readJson(view);
                // A binding that reads as null is left out of the array.
                if (json != null) {
                    properties.put(json);
                }
            }
        }
        return properties;
    }

    // Text is a string in JSON and a character sequence on the view.
    private static final class TextConverter implements Converter<String, CharSequence> {
        @Override
        public CharSequence deserialize(String value) {
            return value;
        }

        @Override
        public String serialize(CharSequence value) {
            // Null stays null instead of becoming the string "null".
            return value == null ? null : value.toString();
        }

        @Override
        public Class<String> getJsonType() {
            return String.class;
        }

        @Override
        public Class<CharSequence> getEntityType() {
            return CharSequence.class;
        }
    }
}
