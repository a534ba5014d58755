/*
 * Base RequestListener whose beforeRequest and requestFinally do nothing and whose rawRequest
 * returns false. Its priority is fixed at construction, defaulting to 0, and the field weak holds
 * a weak wrapper of this instance from WeakUtil.weak.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class RequestListenerAdapter implements RequestListener {
  
  public final RequestListener weak;
  private final int priority;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = WeakUtil.weak(this);
  }

  public boolean rawRequest(Object request, Object response, Object servlet)
    throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }
}
