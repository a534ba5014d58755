/*
 * Wraps a reloadable class lookup for a given loader and class name as a privileged action, so
 * AccessController can run it under a given access control context.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

import org.zeroturnaround.javarebel.IntegrationFactory;

final class PrivilegedClassFinderAction implements PrivilegedExceptionAction {
  final ClassLoader loader;
  final String className;

  PrivilegedClassFinderAction(ClassLoader loader, String className) {
    this.loader = loader;
    this.className = className;
  }

  public Class<?> findClass() throws Exception {
    return IntegrationFactory.getInstance().findReloadableClass(loader, className);
  }

  @Override
  public Object run() throws Exception {
    // Exceptions from the lookup propagate; AccessController wraps checked ones in a
    // PrivilegedActionException.
    return findClass();
  }
}
