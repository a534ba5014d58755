/*
 * Privileged action that builds a StackInspector through its package-visible constructor.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class SecurityManagerAction implements PrivilegedAction  {
  public Object run(){
    return new StackInspector(null);
  }
}
