/*
 * Finds a reloadable class, calling the lookup directly when no security manager is installed and
 * otherwise running it inside the given access control context.
 */
package com.talnolio.javarebel;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class ReloadableClassFinder {
  public static Class findReloadableClass(ClassLoader classloader, String className, AccessControlContext accessControlContext) throws ClassNotFoundException {
    Class refClass;
    if (System.getSecurityManager() == null) {
      refClass = IntegrationFactory.getInstance().findReloadableClass(classloader, className);
    } else {
      try {
        refClass = (Class)AccessController.doPrivileged(new ReloadableClassAction(classloader, className), accessControlContext);
      } catch (PrivilegedActionException e) {
        // Unwraps the privileged failure so a ClassNotFoundException reaches the caller as itself;
        // any other checked exception goes through RebelJarUtil.rethrow.
        Exception se = e.getException();
        if (se instanceof ClassNotFoundException) {
          throw (ClassNotFoundException) se;
        } else {
          throw RebelJarUtil.rethrow(se);
        }
      }
    }

    return refClass;
  }
}
