package com.apptimize;

import java.lang.reflect.Method;

/**
 * The editable view properties and the setters tied to them.
 */
class PropertyResolver {
    void bindMethod(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        binding.addMethod(method);
    }
}
