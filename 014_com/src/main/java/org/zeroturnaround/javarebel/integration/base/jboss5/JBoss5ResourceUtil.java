/*
 * Runs a JBoss5ResourceSource lookup through AccessController.doPrivileged, with permissions
 * limited by the given AccessControlContext. The parameters are final so the anonymous actions can
 * capture them.
 */
package org.zeroturnaround.javarebel.integration.base.jboss5;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

public class JBoss5ResourceUtil {

  public static Resource getLocalResource(final JBoss5ResourceSource source,
                                          final String resourcePath, AccessControlContext acc)
  {
    // The cast matches what getJBoss5LocalResource returns, and a null result passes straight
    // through.
    return (Resource) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResource(resourcePath);
      }
    }, acc);
  }

  public static Resource[] getLocalResources(final JBoss5ResourceSource source,
                                             final String resourcePath, AccessControlContext acc)
  {
    // A null array from the source is returned unchanged.
    return (Resource[]) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return source.getJBoss5LocalResources(resourcePath);
      }
    }, acc);
  }

}
