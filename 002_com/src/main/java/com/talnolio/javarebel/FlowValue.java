package com.talnolio.javarebel;

/**
 * Augmented type carrying initialization state and whether the type is
 * exactly known.
 */
class FlowValue implements InterpreterValue {
    final TypeValue type;
    boolean initialized = true;
    boolean exact = true;

    FlowValue(TypeValue type) {
        this.type = type;
    }

    TypeValue getType() {
        return type;
    }

    boolean isReference() {
        return type.isMultiType();
    }

    TypeDescriptor getDescriptor() {
        return type.getType();
    }

    void restrict(TypeDescriptor type) {
        // exact stays true only while every use is as Object.
        if (!MethodSplitter.OBJECT_TYPE.equals(type)) {
            // Used as something other than Object, so no longer exact.
            exact = false;
        }
    }

    // Marks the value as not exact
    void markNullable() {
        exact = false;
    }

    /**
     * A cast is needed for non-object sorts and for values that are not exact.
     */
    boolean needsCheckcast() {
        if (getDescriptor().getSort() != 10) {
            return true;
        }
        // An exact object value needs no cast after being loaded from an Object[].
        return !exact;
    }

    @Override
    public int getSize() {
        return type.getSize();
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the type, so values that differ in initialized or exact
        // compare equal. BlockSequence maps and FlowNode.execute compare by identity instead.
        return type.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        FlowValue other = (FlowValue) o;
        return type.equals(other.type);
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
