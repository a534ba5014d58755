/*
 * Picks a FieldAccessor implementation for a reflected field from its modifiers and declaring
 * type: static interface fields get a ReadOnlyFieldAccessor, other static fields a
 * RefreshingFieldAccessor, and instance fields a MethodFieldAccessor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import jdk.internal.reflect.FieldAccessor;

public class FieldAccessorFactory {
  public static FieldAccessor newFieldAccessor(Field field, boolean override) {
    if(AccessFlags.isStatic(field.getModifiers())) {
      if(field.getDeclaringClass().isInterface()) {
        return new ReadOnlyFieldAccessor(field);
      }
      return new RefreshingFieldAccessor(field);
    }
    return new MethodFieldAccessor(field);
  }
}
