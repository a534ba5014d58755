/*
 * Picks a FieldAccessor implementation from the field's modifiers and declaring type: static
 * fields declared in an interface get a RefreshingFieldAccessor, other static fields a
 * ClassAwareFieldAccessor, and instance fields a ProxiedFieldAccessor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import sun.reflect.FieldAccessor;

public  class FieldAccessorFactory {
    public static FieldAccessor newFieldAccessor(Field field, boolean override) {
        FieldAccessor result;
        if (AccessFlags.isStatic(field.getModifiers())) {
            if (field.getDeclaringClass().isInterface()) {
                result = new RefreshingFieldAccessor(field);
            } else {
                result = new ClassAwareFieldAccessor(field);
            }
        } else {
            result = new ProxiedFieldAccessor(field);
        }
        return result;
    }
}
