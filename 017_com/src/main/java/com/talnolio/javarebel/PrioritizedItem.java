/*
 * Pairs a listener with its priority, read once at construction, and the order number given by the
 * registry, for sorting.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class PrioritizedItem {

  private final Object listener;
  private final int listenerPriority;

  private final int order;

  public PrioritizedItem(Object l, int order) {
    listener = l;
    listenerPriority = priorityOf(SDKReloaderImpl._access$200(l));
    this.order = order;
  }

  /**
   * A listener built against an interface without priority() throws AbstractMethodError here; such
   * listeners and null both get priority 0.
   */
  private static int priorityOf(ClassEventListener l) {
    int pri = 0;
    if (l != null) {
      try {
        pri = l.priority();
      } catch (AbstractMethodError e) {
        // listener without priority()
      }
    }
    return pri;
  }

  public int getOrder() {
    return order;
  }

  public int getPriority() {
    return listenerPriority;
  }

  public ClassEventListener getListener() {
    return SDKReloaderImpl._access$200(listener);
  }

}
