/*
 * Runs each callback of a weakly held listener with the thread context class loader switched to a
 * loader captured at construction. The previous loader is put back afterwards, even if the
 * callback throws. Both the listener and the loader are held weakly, so this wrapper keeps neither
 * of them alive.
 */
package org.zeroturnaround.javarebel.service;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * A {@link ServiceRequestListener} which sets the context class loader
 * to the given class loader for each call, and restores it after the call.
 */
class TCLBindingServiceRequestListener extends WeakServiceRequestListener {

  /**
   * Once the loader has been collected, getClassLoader yields null, and that null is what gets
   * passed in as the loader to bind.
   */
  private final WeakReference<ClassLoader> classLoderRef;

  TCLBindingServiceRequestListener(final ServiceRequestListener serviceRequestListener, final ClassLoader classLoader) {
    super(
      serviceRequestListener,
      "TCLBindingServiceRequestListener(" + MiscUtil.identityToString(classLoader) + ")[" + serviceRequestListener + ']');
    this.classLoderRef = new WeakReference<ClassLoader>(classLoader);
  }

  @Override
  public void beforeRequest() throws Exception {
    ClassLoader oldTCL = MiscUtil.setContextClassLoader(getClassLoader());
    try {
      super.beforeRequest();
    } finally {
      MiscUtil.setContextClassLoader(oldTCL);
    }
  }

  @Override
  public void requestFinally() throws Exception {
    ClassLoader oldTCL = MiscUtil.setContextClassLoader(getClassLoader());
    try {
      super.requestFinally();
    } finally {
      MiscUtil.setContextClassLoader(oldTCL);
    }
  }

  private ClassLoader getClassLoader() {
    return classLoderRef.get();
  }

}
