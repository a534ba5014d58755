package com.talnolio.xrebel.sdk.request;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;

/**
 * Hands the request events of the patched servers to the registered listeners, in the order they
 * were added.
 */
public class RequestIntegration {

  public interface RequestListener {

    /**
     * True when the listener answered the request itself; the server's handler then does not run.
     */
    boolean rawRequest(PseudoServletContext context, Object request, Object response);

    void beforeRequest(PseudoServletContext context, Object request, String handler);

    void requestFinally(PseudoServletContext context);
  }

  private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  public boolean fireRawRequest(PseudoServletContext context, Object request, Object response) {
    for (RequestListener listener : listeners) {
      if (listener.rawRequest(context, request, response)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The handler is the class and method that serves the request, as "class#method".
   */
  public void fireBeforeRequest(PseudoServletContext context, Object request, String handler) {
    for (RequestListener listener : listeners) {
      listener.beforeRequest(context, request, handler);
    }
  }

  public void fireRequestFinally(PseudoServletContext context) {
    for (RequestListener listener : listeners) {
      listener.requestFinally(context);
    }
  }
}
