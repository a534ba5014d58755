/*
 * Privileged action that looks up a reloadable class for one loader and name through the
 * IntegrationFactory instance; AccessController wraps any exception it throws in a
 * PrivilegedActionException.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

import org.zeroturnaround.javarebel.IntegrationFactory;

final class ReloadableClassAction implements PrivilegedExceptionAction {

  final ClassLoader loader;
  final String name;

  ReloadableClassAction(ClassLoader loader, String name) {
     this.loader = loader;
     this.name = name;
  }

  public Class findClass() throws Exception {
    return IntegrationFactory.getInstance().findReloadableClass(loader, name);
  }

  public Object run() throws Exception {
    return findClass();
  }
}
