/*
 * Orders listener entries by descending priority, then by ascending registration order. For
 * example, priorities 5 and 1 compare as -1, so the entry with 5 sorts first.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class PriorityComparator2 implements Comparator
{
  PriorityComparator2() {}
  
  public int compareEntries(ListenerEntry c1, ListenerEntry c2)
  {
    int a = c1.getPriority();
    int b = c2.getPriority();
    
    int cmp = a < b ? 1 : a == b ? 0 : -1;
    if (cmp != 0) {
      return cmp;
    }
    
    return c1.getOrder() - c2.getOrder();
  }
  
  public int compare(Object o1, Object o2) {
    return compareEntries((ListenerEntry)o1, (ListenerEntry)o2);
  }
}
