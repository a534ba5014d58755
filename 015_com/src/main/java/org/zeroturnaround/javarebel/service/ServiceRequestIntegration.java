package org.zeroturnaround.javarebel.service;

/**
 * Service that notifies registered listeners of "request" lifecycle events.
 */
public interface ServiceRequestIntegration {

  /**
   * Fires the beforeRequest event to all registered listeners.
   * It is to be invoked when a request begins.
   *
   * @see #fireRequestFinally()
   */
  void fireBeforeRequest();

  /**
   * Fires the requestFinally event to all registered listeners.
   * It is to be invoked when a request is either completed or aborted.
   */
  void fireRequestFinally();

  /**
   * Listeners with a null priority are rejected. Listeners are dispatched in priority order.
   */
  void addRequestListener(ServiceRequestListener requestListener);

  /**
   * Removing a listener that is not registered only logs and changes nothing.
   */
  void removeRequestListener(ServiceRequestListener requestListener);

}
