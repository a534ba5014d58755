/*
 * Wraps another request listener so that each callback runs with a chosen context class loader.
 * Both the target and the loader are held through weak references, so this wrapper does not keep
 * them alive. Once the target has been collected, rawRequest answers false and the other callbacks
 * do nothing. Priority and the toString text are fixed at construction, and remove detaches this
 * wrapper from the global request integration.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

class BoundRequestListener implements RequestListener, RemovableListener {

  /**
   * The actual listener.
   */
  private final WeakReference<RequestListener> targetRef;

  /**
   * Classloader to set as context classloader during invocations.
   */
  private final WeakReference<ClassLoader> classLoderRef;

  /**
   * Listener identifier for clean toString. Built right from constructor.
   */
  private final String identity;

  /**
   * Priority of the target, stored at construction.
   */
  private final int priority;

  public BoundRequestListener(RequestListener target, ClassLoader classLoader) {
    targetRef = new WeakListenerReference<RequestListener>(this, target);
    classLoderRef = new WeakReference<ClassLoader>(classLoader);
    identity = "boundCL(" + MiscUtil.identityToString(classLoader) + ")[" + MiscUtil.dumpToString(target) + "]";
    // Read while the target is still strongly reachable, so priority stays stable after the target
    // is collected.
    priority = target.priority();
  }

  private ClassLoader getClassLoader() {
    return classLoderRef.get();
  }

  private RequestListener getTarget() {
    return targetRef.get();
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    // The target is copied into a local once, so it cannot disappear between the null check and
    // the call.
    RequestListener target = getTarget();
    if (target == null) {
      return false;
    }
    ClassLoader newCL = getClassLoader();
    // If the loader has been collected, the thread's context loader is left as it is rather than
    // set to null. The loader returned by the swap is restored in finally, even when the target
    // throws.
    boolean setCL = newCL != null;
    ClassLoader prevCL = setCL ? MiscUtil.setContextClassLoader(newCL) : null;
    try {
      return target.rawRequest(context, request, response);
    }
    finally {
      if (setCL) {
        MiscUtil.setContextClassLoader(prevCL);
      }
    }
  }

  public void beforeRequest() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    }
    ClassLoader newCL = getClassLoader();
    boolean setCL = newCL != null;
    ClassLoader prevCL = setCL ? MiscUtil.setContextClassLoader(newCL) : null;
    try {
      target.beforeRequest();
    }
    finally {
      if (setCL) {
        MiscUtil.setContextClassLoader(prevCL);
      }
    }
  }

  public void requestFinally() throws Exception {
    RequestListener target = getTarget();
    if (target == null) {
      return;
    }
    ClassLoader newCL = getClassLoader();
    boolean setCL = newCL != null;
    ClassLoader prevCL = setCL ? MiscUtil.setContextClassLoader(newCL) : null;
    try {
      target.requestFinally();
    }
    finally {
      if (setCL) {
        MiscUtil.setContextClassLoader(prevCL);
      }
    }
  }

  public int priority() {
    return priority;
  }

  public String toString() {
    return identity;
  }

  public void remove() {
    RequestIntegrationFactory.getInstance().removeRequestListener(this);
  }
}
