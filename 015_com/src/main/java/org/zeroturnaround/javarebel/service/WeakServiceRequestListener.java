/*
 * Forwards lifecycle calls to a listener held only through a weak reference and does nothing once
 * that listener has been collected. It can also unregister itself from the integration singleton.
 */
package org.zeroturnaround.javarebel.service;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Weak reference implementation of {@link ServiceRequestListener}.
 * Calls are forwarded to the target only while it is still reachable.
 */
class WeakServiceRequestListener implements WeakUtil.RemovableListener, ServiceRequestListener {

  private final WeakReference<ServiceRequestListener> targetRef;
  private final String identity;
  private final ServiceRequestPriority priority;

  WeakServiceRequestListener(final ServiceRequestListener target) {
    this(target, "weak(" + (target == null ? null : target.toString()) + ')');
  }

  protected WeakServiceRequestListener(final ServiceRequestListener target, final String identity) {
    super();
    this.targetRef = new WeakUtil.WeakListenerReference<ServiceRequestListener>(this, target);
    this.identity = identity;
    // Copied now so the wrapper still reports a priority, which registration requires, after the
    // target is gone.
    this.priority = target.priority();
  }

  public void beforeRequest() throws Exception {
    final ServiceRequestListener target = getTarget();
    // When the target has been collected, the event is skipped silently.
    if (target == null) {
      return;
    }
    target.beforeRequest();
  }

  public void requestFinally() throws Exception {
    final ServiceRequestListener target = getTarget();
    if (target == null) {
      return;
    }
    target.requestFinally();
  }

  protected ServiceRequestListener getTarget() {
    return targetRef.get();
  }

  public ServiceRequestPriority priority() {
    return priority;
  }

  public String toString() {
    return identity;
  }

  /**
   * Removes this wrapper, not the target, from the shared integration; the match relies on
   * identity because equals is not overridden.
   */
  public void remove() {
    ServiceRequestIntegrationFactory.getInstance().removeRequestListener(this);
  }

}
