/*
 * Value key made of a name, a declaring type, a return type and an index, any of which may be
 * null. Two keys are equal only when all four parts match null-safely and both have exactly this
 * class. hashCode mixes the same four parts, so equal keys hash alike.
 */
package com.apptimize;

class MethodKey {

    private final String name;
    private final Class<?> declaringType;
    private final Class<?> returnType;
    private final Integer index;

    public MethodKey(String name, Class<?> declaringType, Class<?> returnType, Integer index) {
        this.name = name;
        this.declaringType = declaringType;
        this.returnType = returnType;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // getClass equality, rather than instanceof, means a subclass instance never equals a
        // plain MethodKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MethodKey key = (MethodKey) o;

        if (name != null ? !name.equals(key.name) : key.name != null) {
            return false;
        }
        if (declaringType != null ? !declaringType.equals(key.declaringType) : key.declaringType != null) {
            return false;
        }
        if (index != null ? !index.equals(key.index) : key.index != null) {
            return false;
        }
        return returnType != null ? returnType.equals(key.returnType) : key.returnType == null;
    }

    @Override
    public int hashCode() {
        int flag = ExperimentInfo.branchFlag;
        // A null part counts as 0, so a key with all four parts null hashes to 0. The parts are
        // combined with multipliers 31, 37 and 41 in turn.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (declaringType != null ? declaringType.hashCode() : 0);
        result = 37 * result + (returnType != null ? returnType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        // The flag only inverts the shared toggle; it does not change the hash returned.
        if (flag != 0) {
            FlagHolder.toggle = !FlagHolder.toggle;
        }
        return result;
    }

}
