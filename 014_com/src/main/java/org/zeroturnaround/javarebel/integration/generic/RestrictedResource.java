/*
 * Decorates a Resource so that, when a security manager is installed, each getBytes, lastModified,
 * toURL and toString call on the target runs inside AccessController.doPrivileged. Without a
 * security manager each call goes straight to the target.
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
  public static Resource newInstance(AccessControlContext acc, Resource target) {
    // A null context or target gives null instead of a wrapper, so callers can pass lookup results
    // through directly.
    if (acc == null || target == null) {
      return null;
    }
    return new RestrictedResource(acc, target);
  }
  private RestrictedResource(AccessControlContext acc, Resource target) {
    super();
    this.acc = acc;
    this.target = target;
  }
  public Resource getTarget() {
    return target;
  }
  public byte[] getBytes() {
    if (System.getSecurityManager() == null) {
      return target.getBytes();
    }
    // Running under the stored context limits the privileged read to the permissions held when
    // that context was captured.
    return (byte[])AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
      public byte[] run() {
        return target.getBytes();
      }
    }, acc);
  }
  public long lastModified() {
    if (System.getSecurityManager() == null) {
      return target.lastModified();
    }
    // PrivilegedAction returns an object, so the long is boxed into a Long and unboxed again after
    // the call.
    return ((Long)AccessController.doPrivileged(new PrivilegedAction<Long>() {
      public Long run() {
        return Long.valueOf(target.lastModified());
      }
    }, acc)).longValue();
  }
  public URL toURL() {
    if (System.getSecurityManager() == null) {
      return target.toURL();
    }
    return (URL)AccessController.doPrivileged(new PrivilegedAction<URL>() {
      public URL run() {
        return target.toURL();
      }
    }, acc);
  }
  public String toString() {
    // For example, a target whose toString is "x" prints as "Privileged(x)".
    return "Privileged(" + targetToString() + ")";
  }
  private String targetToString() {
    if (System.getSecurityManager() == null) {
      return target.toString();
    }
    return (String)AccessController.doPrivileged(new PrivilegedAction<String>() {
      public String run() {
        return target.toString();
      }
    });
  }
}
