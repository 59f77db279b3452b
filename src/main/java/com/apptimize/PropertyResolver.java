package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The editable view properties and the setters tied to them: text, visibility and minimum size.
 */
class PropertyResolver {
    private final List<ViewPropertyBinding<?, ?, ?>> bindings = new ArrayList<ViewPropertyBinding<?, ?, ?>>();

    PropertyResolver(View root) {
        bindings.add(ViewPropertyBinding.create("text", new JsonType<String>(String.class), new TextConverter(),
                ViewAccessors.forProperty(TextView.class, CharSequence.class, "text")));
        bindings.add(ViewPropertyBinding.createWithClass("visibility",
                new NumberJsonType(TypeConverter.of(Number.class)), View.class));
        NumberJsonType dp = new NumberJsonType(DensityConverter.forDensity(root.getResources()));
        bindings.add(ViewPropertyBinding.createWithClass("minimumHeight", dp, View.class));
        bindings.add(ViewPropertyBinding.createWithClass("minimumWidth", dp, View.class));
    }

    void bindMethod(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        binding.addMethod(method);
    }

    // The view's property of this name, or null.
    ViewPropertyBinding<?, ?, ?> findBinding(View view, String name) {
        for (ViewPropertyBinding<?, ?, ?> binding : bindings) {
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
                properties.put(binding.readJson(view));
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
            return value == null ? null : value.toString();
        }
    }
}
