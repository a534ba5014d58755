/*
 * Implements the TypeNode2 walk over a loaded java.lang.Class, creating a new wrapper for each
 * supertype it looks up. Two wrappers of loaded classes are compared with Class.isAssignableFrom
 * instead of walking names.
 */
package com.talnolio.javarebel;

class ReflectClassType extends TypeNode2 {

    Class<?> type;

    ReflectClassType(Class<?> type) {
        this.type = type;
    }

    @Override
    TypeNode2 getSuper() {
        Class<?> superClass = type.getSuperclass();
        // Object, interfaces and primitives have no superclass; returning null ends the walks in
        // TypeNode2.
        if (superClass != null) return new ReflectClassType(superClass);
        return null;
    }

    @Override
    boolean isInterface() {
        return type.isInterface();
    }

    @Override
    String getName() {
        return type.getName();
    }

    @Override
    TypeNode2[] getInterfaces() {
        Class<?>[] tmp = type.getInterfaces();
        TypeNode2[] ret = new TypeNode2[tmp.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new ReflectClassType(tmp[i]);
        }
        return ret;
    }

    @Override
    boolean isAssignableFrom(TypeNode2 other) {
        if (other instanceof ReflectClassType) {
            return type.isAssignableFrom(((ReflectClassType) other).type);
        }
        // When the other node is not backed by a Class, the name-based walk is used instead.
        return super.isAssignableFrom(other);
    }

}
