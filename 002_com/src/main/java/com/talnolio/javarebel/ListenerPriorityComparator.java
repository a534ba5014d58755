package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * Orders request listeners by priority, the highest first.
 */
class ListenerPriorityComparator implements Comparator<RequestListener> {

  public int compare(RequestListener o1, RequestListener o2) {
    return Integer.compare(o2.priority(), o1.priority());
  }

}
