/*
 * Wraps a request listener so a registry can hold it without keeping the listener or its class
 * loader alive. Each of the three callbacks first reads the target. If the target has been
 * collected, the callback does nothing and rawRequest returns false. Otherwise the callback sets
 * the stored loader as the thread's context loader while it is still reachable, calls the target,
 * and restores the earlier loader in a finally block, even when the target throws.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * {@link RequestListener} that holds its target and class loader weakly and runs the target with that
 * class loader set as the context class loader.
 */
class RequestListenerUtil$BoundRequestListener implements RequestListener, WeakUtil.RemovableListener {
  private final WeakReference<RequestListener> targetRef;
  private final WeakReference<ClassLoader> classLoderRef;
  private final String identity;
  private final int priority;

  public RequestListenerUtil$BoundRequestListener(RequestListener target, ClassLoader classLoader) {
    this.targetRef = new WeakUtil.WeakListenerReference<RequestListener>(this, target);
    this.classLoderRef = new WeakReference<ClassLoader>(classLoader);
    // Built once while the target is still reachable, so toString keeps working after the target
    // is collected.
    this.identity = MiscUtil.identityToString(this) + "(" + MiscUtil.identityToString(classLoader) + ")[" + MiscUtil.dumpToString(target) + "]";
    // Read now so that priority() can still answer once the weakly held target is gone.
    this.priority = target.priority();
  }

  private ClassLoader getClassLoader() {
    return classLoderRef.get();
  }

  private RequestListener getTarget() {
    return targetRef.get();
  }

  public boolean rawRequest(Object servletRequest, Object servletResponse, Object chain) throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return false;
    }
    ClassLoader cl = getClassLoader();
    // If the loader has been collected, the target runs with whatever context loader the thread
    // already had, and nothing is restored afterwards.
    boolean didSetCl = cl != null;
    ClassLoader prevCl = didSetCl ? MiscUtil.setContextClassLoader(cl) : null;
    try {
      return target.rawRequest(servletRequest, servletResponse, chain);
    }
    finally {
      if (didSetCl) {
        MiscUtil.setContextClassLoader(prevCl);
      }
    }
  }

  public void beforeRequest() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    }
    ClassLoader cl = getClassLoader();
    boolean didSetCl = cl != null;
    ClassLoader prevCl = didSetCl ? MiscUtil.setContextClassLoader(cl) : null;
    try {
      target.beforeRequest();
    }
    finally {
      if (didSetCl) {
        MiscUtil.setContextClassLoader(prevCl);
      }
    }
  }

  public void requestFinally() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    }
    ClassLoader cl = getClassLoader();
    boolean didSetCl = cl != null;
    ClassLoader prevCl = didSetCl ? MiscUtil.setContextClassLoader(cl) : null;
    try {
      target.requestFinally();
    }
    finally {
      if (didSetCl) {
        MiscUtil.setContextClassLoader(prevCl);
      }
    }
  }

  public int priority() {
    return priority;
  }

  public String toString() {
    return identity;
  }

  /**
   * Unregisters this wrapper, not the target, since the wrapper is what the factory holds.
   */
  public void remove() {
    RequestIntegrationFactory.getInstance().removeRequestListener(this);
  }
}
