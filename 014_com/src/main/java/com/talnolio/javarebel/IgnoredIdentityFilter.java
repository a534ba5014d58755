package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassIdentityFilter;

/**
 * Ignores the following classes.
 * <ul>
 * <li>Weblogic
 * <li>OSGI
 * <li>Sun Reflect
 * </ul>
 * 
 */
final class IgnoredIdentityFilter implements ClassIdentityFilter {
  /**
   * Prefixes end in a dot, so only those exact packages match: "weblogic.Foo" matches,
   * "weblogicx.Foo" does not.
   */
  public boolean matches(ClassLoader loader, String className) {
    return className.startsWith("weblogic.") ||
    // OC4J specific
        className.startsWith("com.evermind.") ||
        className.startsWith("com.bea.") ||
        // OSGI framework
        className.startsWith("org.eclipse.osgi.") ||
        className.startsWith("com.ibm.ws.") ||
        className.startsWith("sun.reflect.") ||
        // Google App Engine
        className.startsWith("com.google.appengine.") ||
        className.startsWith("com.google.apphosting.");
  }
}
