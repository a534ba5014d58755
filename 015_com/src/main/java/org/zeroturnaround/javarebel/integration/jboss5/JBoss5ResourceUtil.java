/*
 * Static helpers for the generated getLocalResource(s) methods: each runs the matching
 * JBoss5ResourceSource lookup inside AccessController.doPrivileged with the given context and
 * returns its result, including null.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.base.jboss5.JBoss5ResourceSource;

/**
 * Runs the JBoss 5 local resource lookups under the given access control context.
 * 
 */
public class JBoss5ResourceUtil {

  /**
   * The action's permissions are limited to those of acc; a null acc applies no extra restriction
   * beyond the privileged frame.
   */
  public static Resource getLocalResource(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext acc) {
    return AccessController.doPrivileged(new PrivilegedAction<Resource>() {

      public Resource run() {
        return source.getJBoss5LocalResource(resourcePath);
      }
    }, acc);
  }

  public static Resource[] getLocalResources(final JBoss5ResourceSource source, final String resourcePath, AccessControlContext acc) {
    return AccessController.doPrivileged(new PrivilegedAction<Resource[]>() {

      public Resource[] run() {
        return source.getJBoss5LocalResources(resourcePath);
      }
    }, acc);
  }
}
