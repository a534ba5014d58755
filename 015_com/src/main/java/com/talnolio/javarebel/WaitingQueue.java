/*
 * An unbounded FIFO queue whose take waits on the object's monitor until add supplies an item.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

class WaitingQueue<T> {
  private LinkedList<T> items = new LinkedList<T>();

  public synchronized void add(T item) {
    items.add(item);
    notifyAll();
  }

  public synchronized T take() throws InterruptedException {
    // A loop rather than an if, so that a spurious wakeup waits again instead of removing from an
    // empty list.
    while (items.isEmpty()) {
      wait();
    }
    return items.remove();
  }

}
