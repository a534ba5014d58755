/*
 * Finds a reloadable class through the integration factory, running the lookup inside
 * AccessController.doPrivileged with the caller's context whenever a security manager is
 * installed.
 */
package com.talnolio.javarebel;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Finds reloadable classes, running the lookup as a privileged action
 * when a security manager is installed.
 */
public class ReloadableClassFinder {
  public static Class<?> findReloadableClass(ClassLoader loader, String className, AccessControlContext acc)
          throws ClassNotFoundException {
    // Without a security manager, the lookup runs directly and its exceptions pass through
    // unchanged.
    if (System.getSecurityManager() == null) {
      return IntegrationFactory.getInstance().findReloadableClass(loader, className);
    }

    try {
      return (Class<?>) AccessController.doPrivileged(new PrivilegedClassFinderAction(loader, className), acc);
    } catch (PrivilegedActionException x) {
      Exception iae = x.getException();
      // ClassNotFoundException is unwrapped and rethrown as itself, matching the declared
      // signature; any other checked exception goes through RebelUtil.rethrow.
      if (iae instanceof ClassNotFoundException) {
        throw (ClassNotFoundException) iae;
      } else {
        throw RebelUtil.rethrow(iae); 
      }
    }
  }
}
