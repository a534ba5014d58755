/*
 * Exposes SecurityManager's protected getClassContext, which returns the classes on the current
 * call stack.
 */
package com.talnolio.javarebel;

class StackInspector extends SecurityManager {

  private StackInspector() {
  }

  Class[] getContext() {
    return getClassContext();
  }

  StackInspector(SecurityManagerAction action) {
    this();
  }
}
