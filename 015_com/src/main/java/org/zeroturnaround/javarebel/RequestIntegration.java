package org.zeroturnaround.javarebel;

/**
 * Registers {@link RequestListener}s and notifies them of requests.
 *
 * @see RequestIntegrationFactory
 */
public interface RequestIntegration {

  /**
   * Adds a listener for the requests of all servlet contexts.
   */
  void addRequestListener(RequestListener listener);

  /**
   * Adds a listener for the requests of the given servlet context.
   */
  void addRequestListener(RebelServletContext context, RequestListener listener);

  void removeRequestListener(RequestListener listener);

  void removeRequestListener(RebelServletContext context, RequestListener listener);

  /**
   * @return <code>true</code> if a listener fully handled the request.
   */
  boolean fireRawRequest(RebelServletContext context, Object request, Object response);

  void fireBeforeRequest(RebelServletContext context);

  void fireRequestFinally(RebelServletContext context);

}
