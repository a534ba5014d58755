/*
 * Reflective handles on StackTraceElement's declaringClass and methodName fields, which
 * filterStackTrace writes to rename frames in place.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

class StackTraceElementFields {
  static final Field declaringClassField = ReflectionUtil.getDeclaredField(StackTraceElement.class, "declaringClass");
  static final Field methodNameField = ReflectionUtil.getDeclaredField(StackTraceElement.class, "methodName");
}
