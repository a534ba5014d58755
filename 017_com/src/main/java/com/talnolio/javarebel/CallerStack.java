/*
 * Returns the classes on the current call stack, using one StackInspector created once inside a
 * privileged block.
 */
package com.talnolio.javarebel;

import java.security.AccessController;

public class CallerStack {

  private static final StackInspector stack = (StackInspector) AccessController.doPrivileged(new SecurityManagerAction());

  public static Class[] getCallerClasses() {
    return stack.getContext();
  }
}
