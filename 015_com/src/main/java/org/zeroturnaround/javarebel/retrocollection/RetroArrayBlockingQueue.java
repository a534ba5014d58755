/*
 * An ArrayBlockingQueue that also satisfies RetroBlockingQueue, adding a timed poll that takes
 * only a number of milliseconds.
 */
package org.zeroturnaround.javarebel.retrocollection;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class RetroArrayBlockingQueue<T> extends ArrayBlockingQueue<T> implements RetroBlockingQueue<T> {
  private static final long serialVersionUID = 1L;

  public RetroArrayBlockingQueue(int capacity) {
    super(capacity);
  }

  public RetroArrayBlockingQueue(int capacity, boolean fair) {
    super(capacity, fair);
  }

  public RetroArrayBlockingQueue(int capacity, boolean fair, Collection<? extends T> c) {
    super(capacity, fair, c);
  }

  /**
   * Delegates to the standard timed poll with the timeout read as milliseconds, so it returns null
   * when nothing arrives in time.
   */
  @Override
  public T poll(long timeout) throws InterruptedException {
    return poll(timeout, TimeUnit.MILLISECONDS);
  }
}
