package com.talnolio.javarebel;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Clients can use this class to try to find reloadable classes.
 * <p/>
 * If SecurityManager is in place, the lookup is run in
 * the AccessController.doPrivileged environment.
 */
public class ReloadableClassFinder {

  /**
   * Find reloadable class from the given class loader.
   */
  public static Class<?> findReloadableClass(ClassLoader cl, String name, AccessControlContext ac)
      throws ClassNotFoundException {
    // Without a SecurityManager, the lookup runs directly in the caller's context.
    if (System.getSecurityManager() == null) {
      // no security, no access controller
      return IntegrationFactory.getInstance().findReloadableClass(cl, name);
    }
    try {
      return (Class<?>) AccessController.doPrivileged(new FindClassAction(cl, name), ac);
    } catch (PrivilegedActionException e) {
      Exception ex2 = e.getException();
      // Unwraps the exception so callers see the declared ClassNotFoundException. Other checked
      // exceptions go through ClassPathUtil.rethrow.
      if (ex2 instanceof ClassNotFoundException) {
        throw (ClassNotFoundException) ex2;
      }
      throw ClassPathUtil.rethrow(ex2);
    }
  }

}
