/*
 * Base listener with empty callbacks and a fixed priority, UNSPECIFIED by default, that also
 * builds a weak wrapper around itself.
 */
package org.zeroturnaround.javarebel.service;

public class ServiceRequestListenerAdapter implements ServiceRequestListener {

  private final ServiceRequestPriority priority;
  public final ServiceRequestListener weak;

  public ServiceRequestListenerAdapter() {
    this(ServiceRequestPriority.UNSPECIFIED);
  }

  public ServiceRequestListenerAdapter(ServiceRequestPriority priority) {
    this.priority = priority;
    // Must follow the priority assignment, because the wrapper copies this listener's priority in
    // its constructor.
    this.weak = ServiceRequestUtil.weak(this);
  }

  public void beforeRequest() throws Exception {
    // nothing by default
  }

  public void requestFinally() throws Exception {
    // nothing by default
  }

  public ServiceRequestPriority priority() {
    return priority;
  }

}
