/*
 * Decorates a Resource so that its reads run inside AccessController.doPrivileged with a stored
 * access control context; when no security manager is installed, each call goes straight to the
 * target. RestrictedClassResourceSource creates these wrappers, and the package-visible target
 * field and getTarget expose the wrapped resource.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * See {@link RestrictedClassResourceSource}.
 */
public final class RestrictedResource implements Resource {

  private final AccessControlContext acc;
  final Resource target;

  /**
   * Returns null instead of a wrapper when either argument is null, so callers must check the
   * result.
   */
  public static Resource newInstance(AccessControlContext acc, Resource target) {
    if (acc != null && target != null) {
      return new RestrictedResource(acc, target);
    } else {
      return null;
    }
  }

  private RestrictedResource(AccessControlContext acc, Resource target) {
    this.acc = acc;
    this.target = target;
  }

  public Resource getTarget() {
    return target;
  }
  
  public byte[] getBytes() {
    // Without a security manager no permission checks happen, so the privileged block is skipped.
    if (System.getSecurityManager() == null) {
      return target.getBytes();
    }
    return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
      public byte[] run() {
        return target.getBytes();
      }
    }, acc);
  }

  public long lastModified() {
    if (System.getSecurityManager() == null) {
      return target.lastModified();
    }
    return AccessController.doPrivileged(new PrivilegedAction<Long>() {
      public Long run() {
        return target.lastModified();
      }
    }, acc);
  }

  public URL toURL() {
    if (System.getSecurityManager() == null) {
      return target.toURL();
    }
    return AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        return target.toURL();
      }
    }, acc);
  }

  /**
   * Labels the wrapper as Privileged(...) around the target's own text.
   */
  public String toString() {
    return "Privileged(" + targetToString() + ")";
  }

  private String targetToString() {
    if (System.getSecurityManager() == null) {
      return target.toString();
    }
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return target.toString();
      }
    });
  }
}
