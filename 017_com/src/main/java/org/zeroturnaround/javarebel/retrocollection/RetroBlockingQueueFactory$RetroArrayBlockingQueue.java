/*
 * Adapts the array-backed blocking queue to the RetroBlockingQueue interface: the constructors
 * pass capacity, fairness and initial contents straight to the superclass, and one extra poll
 * overload takes a timeout in milliseconds.
 */
package org.zeroturnaround.javarebel.retrocollection;

import com.talnolio.javarebel.BackportArrayBlockingQueue;
import com.talnolio.javarebel.BackportTimeUnit;

import java.util.Collection;

class RetroBlockingQueueFactory$RetroArrayBlockingQueue extends BackportArrayBlockingQueue implements RetroBlockingQueue
{
  private static final long serialVersionUID = 1L;

  public RetroBlockingQueueFactory$RetroArrayBlockingQueue(int capacity)
  {
    super(capacity);
  }

  public RetroBlockingQueueFactory$RetroArrayBlockingQueue(int capacity, boolean fair)
  {
    super(capacity, fair);
  }

  public RetroBlockingQueueFactory$RetroArrayBlockingQueue(int capacity, boolean fair, Collection c)
  {
    super(capacity, fair, c);
  }

  /**
   * The timeout is read as milliseconds, so poll(5000) waits up to five seconds and returns null
   * if nothing arrives in that time.
   */
  public Object poll(long timeout) throws InterruptedException
  {
    return poll(timeout, BackportTimeUnit.MILLISECONDS);
  }
}
