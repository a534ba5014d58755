/*
 * Static factory methods that hide the concrete queue type; each one returns a
 * RetroArrayBlockingQueue built with the matching ArrayBlockingQueue constructor arguments
 * (capacity, fairness and optional initial contents).
 */
package org.zeroturnaround.javarebel.retrocollection;

import java.util.Collection;

public class RetroBlockingQueueFactory {

  public static <T> RetroBlockingQueue<T> createQueue(int capacity) {
    return new RetroArrayBlockingQueue<T>(capacity);
  }

  public static <T> RetroBlockingQueue<T> createQueue(int capacity, boolean fair) {
    return new RetroArrayBlockingQueue<T>(capacity, fair);
  }

  public static <T> RetroBlockingQueue<T> createQueue(int capacity, boolean fair, Collection<? extends T> c) {
    return new RetroArrayBlockingQueue<T>(capacity, fair, c);
  }
}
