/*
 * Pairs a listener object with its priority, read once at construction, and its registration
 * order. PriorityComparator2 sorts entries by these two values, and ClassEventDispatcher passes
 * the priority to its blocking check.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class ListenerEntry
{
  private final Object listener;
  private final int priority;
  private final int order;
  
  public ListenerEntry(Object listener, int order)
  {
    this.listener = listener;
    this.priority = readPriority(AbstractReloader.unwrapListener(listener));
    this.order = order;
  }
  
  private static int readPriority(ClassEventListener listener)
  {
    int priority = 0;
    if (listener != null) {
      try
      {
        // A listener class with no implementation of priority() throws AbstractMethodError here;
        // it gets priority 0, as does a null listener.
        priority = listener.priority();
      } catch (AbstractMethodError e) {
        priority = 0;
      }
    }
    
    return priority;
  }
  
  public int getOrder() {
    return this.order;
  }
  
  public int getPriority() {
    return this.priority;
  }
  
  public ClassEventListener getListener() {
    return AbstractReloader.unwrapListener(this.listener);
  }
  
  public String toString() {
    return this.listener.toString();
  }
  
  static int priorityOf(ListenerEntry entry) {
    return entry.priority;
  }
}
