/*
 * Privileged action that reads a static field by name from a class after making it accessible. Any
 * failure is logged through InterfaceFieldInitializer's logger, and the action then returns null.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

final class FinalFieldReadAction implements PrivilegedAction<Object> {

  final Class originClass;
  final String fieldName;

  FinalFieldReadAction(Class originClass, String fieldName) {
    this.originClass = originClass;
    this.fieldName = fieldName;
  }

  public Object run() {
    try {
      Field field = originClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      // The null instance means only static fields can be read.
      return UnsafeFieldSupport.readField(field, null);
    } catch (Exception e) {
      InterfaceFieldInitializer.log.error("failed to get final field in origin class", e);
    }

    return null;
  }

}
