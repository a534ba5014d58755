/*
 * Forwards service callbacks to an EnsureReloadedListener. beforeRequest passes null arguments, so
 * no jitter header is written and the file-event wait is skipped; requestFinally is passed on
 * directly.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.service.ServiceRequestListener;
import org.zeroturnaround.javarebel.service.ServiceRequestPriority;

class ServiceRequestAdapter implements ServiceRequestListener {

  private final EnsureReloadedListener listener;

  public ServiceRequestAdapter(EnsureReloadedListener listener) {
    this.listener = listener;
  }

  @Override
  public void beforeRequest() throws Exception {
    listener.rawRequest(null, null, null);
  }

  @Override
  public void requestFinally() throws Exception {
    listener.requestFinally();
  }

  @Override
  public ServiceRequestPriority priority() {
    return ServiceRequestPriority.GRIFFIN_EAGER_CLASS_RELOAD;
  }
}
