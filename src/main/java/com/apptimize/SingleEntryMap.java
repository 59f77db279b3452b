/*
 * A HashMap that starts with one name-to-obj entry; the constructor also keeps core, name and obj
 * as fields.
 */
package com.apptimize;

import java.util.HashMap;

class SingleEntryMap extends HashMap<String, Object> {
    final ApptimizeCore core;
    final String name;
    final Object obj;
    SingleEntryMap(ApptimizeCore core, String name, Object obj) {
        super();
        this.core = core;
        this.name = name;
        this.obj = obj;
        put(name, obj);
    }
}
