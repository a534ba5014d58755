package org.zeroturnaround.javarebel.service;

/**
 * A listener for registration with {@link ServiceRequestIntegration}.
 */
public interface ServiceRequestListener {

  void beforeRequest() throws Exception;

  void requestFinally() throws Exception;

  /**
   * Must be non-null and must not change after registration, since the list is re-sorted only when
   * a listener is added.
   */
  ServiceRequestPriority priority();

}
