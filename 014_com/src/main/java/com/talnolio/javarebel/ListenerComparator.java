/*
 * Sorts listener entries by priority from highest to lowest, then by order number from lowest to
 * highest when priorities are equal.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class ListenerComparator implements Comparator {
  public int compareEntries(ListenerEntry o1, ListenerEntry o2) {
    int priority1 = o1.getPriority();
    int priority2 = o2.getPriority();
    
    // For example, priorities 5 and 2 give -1, so the entry with priority 5 sorts first.
    int result = priority1 < priority2 ? 1 : (priority1 == priority2 ? 0 : -1);
    
    if (result != 0) return result;
    
    return o1.getOrder() - o2.getOrder();
  }

  public int compare(Object o1, Object o2) {
    return compareEntries((ListenerEntry)o1, (ListenerEntry)o2);
  }
}
