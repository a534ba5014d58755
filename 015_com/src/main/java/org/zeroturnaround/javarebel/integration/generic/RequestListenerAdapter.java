/*
 * No-op base implementation of RequestListener: rawRequest returns false and the before and
 * finally hooks do nothing, so a subclass overrides only the hooks it needs. Each instance also
 * exposes a weak wrapper of itself, built once by WeakUtil in the constructor, and a fixed
 * priority that defaults to 0.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RequestListenerAdapter implements RequestListener {
  public final RequestListener weak;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(final int priority) {
    this.priority = priority;
    this.weak = WeakUtil.weak(this);
  }

  /**
   * @see org.zeroturnaround.javarebel.RequestListener#rawRequest(java.lang.Object, java.lang.Object, java.lang.Object)
   */
  public boolean rawRequest(final Object request, final Object response, final Object chain) throws Exception {
    return false;
  }

  /**
   * @see org.zeroturnaround.javarebel.RequestListener#beforeRequest()
   */
  public void beforeRequest() throws Exception {}

  /**
   * @see org.zeroturnaround.javarebel.RequestListener#requestFinally()
   */
  public void requestFinally() throws Exception {}

  /**
   * @see org.zeroturnaround.javarebel.RequestListener#priority()
   */
  private final int priority;
  public int priority() { return priority; }
}
