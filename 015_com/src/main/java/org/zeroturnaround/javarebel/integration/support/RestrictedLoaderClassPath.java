/*
 * Implements a Javassist class path backed by one class loader given at construction. It turns
 * class names into resource paths and asks that loader for a stream or a URL. When a security
 * manager is installed, each lookup is wrapped in `SecurityController.doWithoutSecurityManager`.
 * `find` is timed with a logger stopwatch, and `close` drops the loader reference.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class RestrictedLoaderClassPath implements ClassPath {
  private static final Logger jrLogger = LoggerFactory.getLogger("Util");
  /**
   * Set by the constructor and nulled by `close`; lookups and `toString` after `close` throw
   * NullPointerException.
   */
  ClassLoader cl;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    this.cl = cl;
  }

  @Override
  public String toString() {
    // Shows the wrapped loader's description.
    return cl.toString();
  }

  public InputStream openClassfile(final String classname) {
    // For example, "a.b.C" is requested as "a/b/C.class".
    final String resourceName = classname.replace('.', '/') + ".class";
    if (System.getSecurityManager() == null) {
      return cl.getResourceAsStream(resourceName);
    } else {
      return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<InputStream>() {
        public InputStream run() {
          return cl.getResourceAsStream(resourceName);
        }
      });
    }
  }

  public java.net.URL find(final String classname) {
    // The stopwatch may be null, so it is null-checked in the finally block.
    StopWatch sw = jrLogger.createStopWatch("RestrictedLoaderClassPath#find");
    try {
      final String resourceName = classname.replace('.', '/') + ".class";
      if (System.getSecurityManager() == null) {
        return cl.getResource(resourceName);
      } else {
        return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<URL>() {
          public URL run() {
            return cl.getResource(resourceName);
          }
        });
      }
    } finally {
      if (sw != null)
        sw.stop();
    }
  }

  public void close() {
    // Releases the loader so this path no longer keeps it reachable.
    cl = null;
  }

}
