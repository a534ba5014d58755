/*
 * Compares two objects as Threads by ascending id; anything other than a Thread fails the cast
 * with a ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders threads by their id.
 */
class ThreadIdComparator implements Comparator<Object> {
  final ThreadSnapshotter owner;
  
  ThreadIdComparator(ThreadSnapshotter owner) {
    this.owner = owner;
  }

  public int compare(Object o1, Object o2) {
    Thread t1 = (Thread) o1;
    Thread t2 = (Thread) o2;
    return new Long(t1.getId()).compareTo(t2.getId());
  }
}
