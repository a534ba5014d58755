/*
 * Orders CallProfileNode objects by descending weight, so sorting puts the heaviest first.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

  class PriorityComparator implements Comparator {

    private final CallProfileNode owner;

    PriorityComparator(CallProfileNode owner) {
      this.owner = owner;
    }

    /**
     * For example, weights 5 and 3 return -1, placing 5 first, and equal weights return 0. Objects
     * of other types fail the cast.
     */
    public int compare(Object o1, Object o2) {
      CallProfileNode n1 = (CallProfileNode)o1;
      CallProfileNode n2 = (CallProfileNode)o2;
      if (n1.weight > n2.weight) return -1;
      if (n2.weight > n1.weight) return 1;
      return 0;
    }

  }
