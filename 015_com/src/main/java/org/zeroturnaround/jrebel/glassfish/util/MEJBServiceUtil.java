/*
 * shouldSpin returns true only on GlassFish 5.1.0 and only while NamingManager's private
 * getInitialContextFactoryBuilder, read through reflection, returns null.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.spi.NamingManager;

public class MEJBServiceUtil {

  /**
   * True only when running on GlassFish 5.1.0.
   */
  private static final boolean shouldCheck = initShouldCheck();

  public static boolean shouldSpin() {
    try {
      // The version check is done once per class load; the builder is read again on every call, so
      // the result turns false once a builder is installed.
      if (!shouldCheck) {
        return false;
      }

      Method contextMethod = NamingManager.class.getDeclaredMethod("getInitialContextFactoryBuilder");
      contextMethod.setAccessible(true);
      Object result = contextMethod.invoke(null);
      return result == null;
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      return false;
    }
  }

  /**
   * Runs during class initialization through the thread's context class loader; a missing Version
   * class or missing methods count as not matching. Both strings must match exactly, so "5.1.0"
   * matches and "5.1" does not.
   */
  private static boolean initShouldCheck() {
    try {
    	Class<?> versionClass = Thread.currentThread().getContextClassLoader().loadClass("com.sun.appserv.server.util.Version");
    	
	    Method getVersionNumber = versionClass.getDeclaredMethod("getVersionNumber");
	    Object versionNumber = getVersionNumber.invoke(null);
	    
	    Method getAbbrevProductName = versionClass.getDeclaredMethod("getAbbrevProductName");
	    Object productName = getAbbrevProductName.invoke(null);
      
	    return "glassfish".equals(productName) && "5.1.0".equals(versionNumber);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
    	return false;
    }
  }

}
