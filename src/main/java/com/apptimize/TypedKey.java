/*
 * A value key made of a class, a name and an index, any of which may be null. Two keys are equal
 * only when they have exactly the same runtime class and each of the three fields is equal or null
 * on both sides.
 */
package com.apptimize;

class TypedKey {
    private final Class<?> type;
    private final String name;
    private final Integer index;

    public TypedKey(Class<?> type, String name, Integer index) {
        this.type = type;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) return false;
        if (this.getClass() != object.getClass()) return false;
        TypedKey typedKey = (TypedKey)object;
        if (this.type != null ? !this.type.equals(typedKey.type) : typedKey.type != null) {
            return false;
        }
        if (this.name != null ? !this.name.equals(typedKey.name) : typedKey.name != null) {
            return false;
        }
        if (this.index == null) return typedKey.index == null;
        return this.index.equals(typedKey.index);
    }

    @Override
    public int hashCode() {
        int count = ExperimentInfo.counter;
        // Mixes the fields with the multiplier 31 in line with equals, counting null fields as 0;
        // for null type and name and index 5, the hash is 31 * (31 * 0 + 0) + 5 = 5.
        int hash = 31 * (31 * (this.type != null ? this.type.hashCode() : 0) + (this.name != null ? this.name.hashCode() : 0)) + (this.index != null ? this.index.hashCode() : 0);
        // When AbstractTask.enabled is set, each call also increments ExperimentInfo.counter; the
        // returned hash does not depend on that counter.
        if (AbstractTask.enabled) {
            count++;
            ExperimentInfo.counter = count;
        }
        return hash;
    }
}
