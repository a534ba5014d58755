package org.zeroturnaround.javarebel;

/**
 * Is notified of HTTP requests. Register it with {@link RequestIntegration}.
 */
public interface RequestListener {

  /**
   * Called first for a request.
   *
   * @return <code>true</code> if the listener fully handled the request.
   */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  /**
   * Called before the request is handled.
   */
  void beforeRequest() throws Exception;

  /**
   * Called after the request was handled, also when it failed.
   */
  void requestFinally() throws Exception;

  /**
   * @return the priority of this listener, 0 by default.
   */
  default int priority() {
    return 0;
  }

}
