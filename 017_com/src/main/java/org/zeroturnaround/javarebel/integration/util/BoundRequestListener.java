/*
 * Wraps a RequestListener so that each callback runs with a fixed class loader set as the thread's
 * context class loader, and restores the previous loader afterwards. The target and the loader are
 * held only through weak references, so the wrapper itself does not keep either of them alive.
 * Once the target has been collected, every callback does nothing and rawRequest returns false.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.RequestListener;

class BoundRequestListener implements RequestListener {
  /**
   * Static and synchronized, so all instances and request threads share this one map.
   */
  private static final Map refereceMap = Collections.synchronizedMap(new WeakIdentityHashMap());
  private final WeakReference targetRef;
  private final WeakReference classLoderRef;
  /**
   * Built once in the constructor, so toString still describes the listener after the weak
   * referents are cleared.
   */
  private final String identity;

  public BoundRequestListener(RequestListener target, ClassLoader classLoader) {
    targetRef = new WeakReference(target);
    classLoderRef = new WeakReference(classLoader);
    identity = (new StringBuffer()).append(MiscUtil.identityToString(this)).append("(").append(MiscUtil.identityToString(classLoader)).append(")[").append(MiscUtil.dumpToString(target)).append("]").toString();
    // keeps this wrapper reachable for as long as the target is
    refereceMap.put(target, this);
  }

  private ClassLoader getClassLoader() {
    return (ClassLoader) classLoderRef.get();
  }

  private RequestListener getTarget() {
    // only the access to the map matters here, the result is not used
    refereceMap.isEmpty();
    return (RequestListener) targetRef.get();
  }

  public boolean rawRequest(Object connection, Object request, Object response) throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      // Reports the request as not handled once the target is gone.
      return false;
    } else {
      ClassLoader classLoader = getClassLoader();
      boolean isClassLoaderDefined = classLoader != null;
      // If the loader has been collected, the target runs under whatever context loader the thread
      // already has.
      ClassLoader oldTCL = isClassLoaderDefined ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        return target.rawRequest(connection, request, response);
      } finally {
        if (isClassLoaderDefined) {
          // Restoring in finally keeps an exception from the target from leaving the thread bound
          // to the listener's loader.
          MiscUtil.setContextClassLoader(oldTCL);
        }
      }
    }
  }

  public void beforeRequest() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    } else {
      ClassLoader classLoader = getClassLoader();
      boolean isClassLoaderDefined = classLoader != null;
      ClassLoader oldTCL = isClassLoaderDefined ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        target.beforeRequest();
      } finally {
        if (isClassLoaderDefined) {
          MiscUtil.setContextClassLoader(oldTCL);
        }
      }
    }
  }

  public void requestFinally() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    } else {
      ClassLoader classLoader = getClassLoader();
      boolean isClassLoaderDefined = classLoader != null;
      ClassLoader oldTCL = isClassLoaderDefined ? MiscUtil.setContextClassLoader(classLoader) : null;
      try {
        target.requestFinally();
      } finally {
        if (isClassLoaderDefined) {
          MiscUtil.setContextClassLoader(oldTCL);
        }
      }
    }
  }

  public String toString() {
    return identity;
  }
}
