/*
 * Packages a reloadable-class lookup for one loader and class name as a PrivilegedExceptionAction,
 * so that AccessController.doPrivileged can run it. run simply delegates to findClass, which asks
 * IntegrationFactory for the class.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * {@link PrivilegedExceptionAction} implementation which would
 * find reloadable class.
 */
class FindClassAction implements PrivilegedExceptionAction {

  final ClassLoader loader;
  final String className;

  FindClassAction(ClassLoader loader, String className) {
    this.loader = loader;
    this.className = className;
  }

  public Class<?> findClass() throws Exception {
    return IntegrationFactory.getInstance().findReloadableClass(loader, className);
  }

  @Override
  public Object run() throws Exception {
    return findClass();
  }
}
