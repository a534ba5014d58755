/*
 * Computes the shouldSpin flag in two stages: once at class load it checks by reflection that the
 * server reports product glassfish and version 5.1.0, then on each call it asks NamingManager
 * whether an initial context factory builder is installed.
 */
package org.zeroturnaround.jrebel.core.glassfish.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.spi.NamingManager;

public class MEJBServiceUtil {

  /**
   * Set once during class initialization, so the version probe runs only a single time for each
   * loaded class.
   */
  private static final boolean shouldCheck = initShouldCheck(); 

  public static boolean shouldSpin() {
    try {
      if (!shouldCheck) return false;
      
      Method contextMethod = NamingManager.class.getDeclaredMethod("getInitialContextFactoryBuilder");
      contextMethod.setAccessible(true);
      Object result = contextMethod.invoke(null);
      // True only when the getter returned null, meaning no builder is installed.
      return result == null;
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      return false;
    }
  }

  private static boolean initShouldCheck() {
    try {
      Class<?> versionClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.appserv.server.util.Version");
      Method getVersionNumber = versionClass.getDeclaredMethod("getVersionNumber");
      Object versionNumber = getVersionNumber.invoke(null);

      Method getAbbrevProductName = versionClass.getDeclaredMethod("getAbbrevProductName");
      Object productName = getAbbrevProductName.invoke(null);

      // Because the literals are on the left, a null product name or version yields false, and so
      // does glassfish reporting 5.0.0.
      return "glassfish".equals(productName) && "5.1.0".equals(versionNumber);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      return false;
    }
  }
}
