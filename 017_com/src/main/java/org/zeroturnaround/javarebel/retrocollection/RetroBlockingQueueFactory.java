/*
 * Static factory methods that hand out RetroBlockingQueue instances backed by a nested subclass of
 * qY, passing capacity, fairness and an initial collection straight through to its constructors.
 */
package org.zeroturnaround.javarebel.retrocollection;

import com.talnolio.javarebel.qY;
import com.talnolio.javarebel.rT;

import java.util.Collection;

public class RetroBlockingQueueFactory {


  public static RetroBlockingQueue createQueue(int capacity) {
    return new RetroArrayBlockingQueue(capacity);
  }

  public static RetroBlockingQueue createQueue(int capacity, boolean fair) {
    return new RetroArrayBlockingQueue(capacity, fair);
  }

  public static RetroBlockingQueue createQueue(int capacity, boolean fair, Collection c) {
    return new RetroArrayBlockingQueue(capacity, fair, c);
  }


  static class RetroArrayBlockingQueue extends qY implements RetroBlockingQueue {

    public RetroArrayBlockingQueue(int capacity) {
      super(capacity);
    }

    public RetroArrayBlockingQueue(int capacity, boolean fair) {
      super(capacity, fair);
    }

    public RetroArrayBlockingQueue(int capacity, boolean fair, Collection c) {
      super(capacity, fair, c);
    }

    /**
     * Adapts the interface's one-argument poll to the two-argument poll inherited from qY, always
     * supplying rT.c as the second argument, so callers never choose it.
     */
    public Object poll(long timeout) throws InterruptedException {
      return poll(timeout, rT.c);
    }
  }
}
