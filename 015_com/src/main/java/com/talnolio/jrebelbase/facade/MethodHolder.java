/*
 * Immutable holder pairing a method with its origin type and a FieldInfo handler; it has no logic.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.FieldInfo;

import java.lang.reflect.Method;

class MethodHolder {

  final Class<?> originType;
  final FieldInfo handler;
  final Method method;

  MethodHolder(Class<?> originType, FieldInfo handler, Method method) {
    this.originType = originType;
    this.handler = handler;
    this.method = method;
  }

}
