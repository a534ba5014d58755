/*
 * Wraps a Resource so that its reads run under a captured AccessControlContext. When a security
 * manager is installed, getBytes, lastModified and toURL run inside AccessController.doPrivileged
 * with that context, so the wrapped resource has only the permissions the context grants. Without
 * a security manager each call goes straight to the target. newInstance is the only way to build
 * one and returns null if either argument is null.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

public final class RestrictedResource implements Resource {
  private final AccessControlContext acc;
  final Resource target;

  /**
   * Returning null rather than a wrapper means callers must handle a missing resource or context
   * themselves.
   */
  public static Resource newInstance(final AccessControlContext acc, final Resource target) {
    if (acc == null || target == null) { return null; }
    return new RestrictedResource(acc, target);
  }

  private RestrictedResource(final AccessControlContext acc, final Resource target) {
    this.acc = acc;
    this.target = target;
  }

  /**
   * @return the target
   */
  public Resource getTarget() {
    return this.target;
  }

  /**
   * @see org.zeroturnaround.javarebel.Resource#getBytes()
   */
  public byte[] getBytes() {
    if (System.getSecurityManager() == null) { return target.getBytes(); }
    return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
      public byte[] run() {
        return target.getBytes();
      }
    }, acc);
  }

  /**
   * @see org.zeroturnaround.javarebel.Resource#lastModified()
   */
  public long lastModified() {
    if (System.getSecurityManager() == null) { return target.lastModified(); }
    // The primitive long is boxed for the PrivilegedAction and unboxed on return.
    return AccessController.doPrivileged(new PrivilegedAction<Long>() {
      public Long run() {
        return Long.valueOf(target.lastModified());
      }
    }, acc).longValue();
  }

  /**
   * @see org.zeroturnaround.javarebel.Resource#toURL()
   */
  public URL toURL() {
    if (System.getSecurityManager() == null) { return target.toURL(); }
    return AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        return target.toURL();
      }
    }, acc);
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "Privileged(" + targetToString() + ")";
  }

  /**
   * Unlike the other privileged calls, this block passes no context, so toString is limited only
   * by this class's own protection domain and not by acc.
   */
  private String targetToString() {
    if (System.getSecurityManager() == null) { return target.toString(); }
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return target.toString();
      }
    });
  }
}
