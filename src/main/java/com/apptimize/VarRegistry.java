/*
 * A process-wide registry that groups declared variables by name in insertion order; a name
 * declared twice keeps both variables in its list. Both methods lock on the class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app declared, by name, for the dashboard.
 */
final class VarRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VarRegistry() {
    }

    static synchronized void register(ApptimizeVar<?> variable) {
        String name = VarAccessor.getName(variable);
        List<ApptimizeVar> declared = variables.get(name);
        if (declared == null) {
            declared = new ArrayList<ApptimizeVar>();
            variables.put(name, declared);
        }
        declared.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        // The map is copied, but the lists inside are shared, so a caller sees later registrations
        // under names already present.
        return new LinkedHashMap<String, List<ApptimizeVar>>(variables);
    }
}
