/*
 * PrivilegedAction whose run returns the JDK ReflectionFactory singleton.
 */
package com.talnolio.jrebelbase.facade;

import java.security.PrivilegedAction;

import sun.reflect.ReflectionFactory;

final class ReflectionFactoryAction implements PrivilegedAction {
  public ReflectionFactory getReflectionFactory() {
    return ReflectionFactory.getReflectionFactory();
  }

  public Object run() {
    return getReflectionFactory();
  }
}
