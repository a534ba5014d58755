/*
 * Wraps a listener source with its registration order number and a priority that is read once, at
 * construction, from the unwrapped listener.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ListenerEntry {
  private final Object source;
  final int     priority;
  private final int     order;

  public ListenerEntry(Object src, int order) {
    this.source = src;
    this.priority = readPriority(ClassEventListenerRegistry.unwrapListener(src));
    this.order = order;
  }

  /**
   * Returns 0 when the listener is null, or when its class has no implementation of priority() and
   * the call raises AbstractMethodError.
   */
  private static int readPriority(ClassEventListener source) {
    int pr = 0;
    if (source != null) {
      try {
        pr = source.priority();
      } catch (java.lang.AbstractMethodError e) {
        // ignore
      }
    }
    return pr;
  }

  public int getOrder() {
    return order;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Unwraps again on every call, so the result can be null; ClassReloadDispatcher treats a null
   * listener as removed.
   */
  public ClassEventListener getListener() {
    return ClassEventListenerRegistry.unwrapListener(source);
  }
  
  @Override
  public String toString() {
    return source.toString();
  }
}
