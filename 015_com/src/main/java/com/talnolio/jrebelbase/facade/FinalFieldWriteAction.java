/*
 * Privileged action that writes a value into a named static field of a class through
 * UnsafeFieldSupport after making the field accessible. Failures are logged through
 * InterfaceFieldInitializer's logger.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

final class FinalFieldWriteAction implements PrivilegedAction<Object> {

  final Class originClass;
  final String fieldName;
  final Object value;

  FinalFieldWriteAction(Class originClass, String name, Object value) {
    this.originClass = originClass;
    this.fieldName = name;
    this.value = value;
  }

  public Object run() {
    try {
      Field field = originClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      // run returns null on success and on a logged failure, so callers cannot tell the two apart.
      UnsafeFieldSupport.writeField(field, null, value);
    } catch (Exception e) {
      InterfaceFieldInitializer.log.error("failed to get final field in origin class", e);
    }

    return null;
  }

}
