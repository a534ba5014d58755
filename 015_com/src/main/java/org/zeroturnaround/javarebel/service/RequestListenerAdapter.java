/*
 * Adapts a RequestListener to the service listener contract. Both lifecycle calls pass straight
 * through to the wrapped listener, and exceptions from it reach the caller unchanged. The priority
 * fixed at construction is reported as is.
 */
package org.zeroturnaround.javarebel.service;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * A {@link ServiceRequestListener} wrapping a call for {@link RequestListener}.
 */
class RequestListenerAdapter implements ServiceRequestListener {

  final RequestListener requestListener;
  final ServiceRequestPriority priority;

  RequestListenerAdapter(RequestListener requestListener, ServiceRequestPriority priority) {
    this.requestListener = requestListener;
    this.priority = priority;
  }

  public void beforeRequest() throws Exception {
    requestListener.beforeRequest();
  }

  public void requestFinally() throws Exception {
    requestListener.requestFinally();
  }

  public ServiceRequestPriority priority() {
    return priority;
  }

  public String toString() {
    return "ServiceRequestListener(" + requestListener.toString() + ')';
  }
}
