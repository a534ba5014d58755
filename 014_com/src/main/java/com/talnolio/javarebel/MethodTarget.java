/*
 * Pairs a declaring class with the change listener, the Method, or both that a forward lookup
 * found; forwarder is null for plain declared methods.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

class MethodTarget {
  final Class<?> declaringClass;
  final ChangeListener2 forwarder;//can be null
  final Method method;

  MethodTarget(Class<?> declaringClass, ChangeListener2 forwarder, Method method) {
    this.declaringClass = declaringClass;
    this.forwarder = forwarder;
    this.method = method;
  }
}
