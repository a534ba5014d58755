/*
 * Orders PerfNode values by totalTime, largest first, for the flat report's sort; equal times
 * compare as 0, and since Collections.sort is stable, such nodes keep their input order.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class FlatTimeComparator implements Comparator
{
  final PerfNode owner;

  FlatTimeComparator(PerfNode owner)
  {
    this.owner = owner;
  }

  public int compareTime(PerfNode val1, PerfNode val2) {
    if (val1.totalTime > val2.totalTime) {
      return -1;
    }
    if (val2.totalTime > val1.totalTime) {
      return 1;
    }
    return 0;
  }

  public int compare(Object val1, Object val2) {
    return compareTime((PerfNode)val1, (PerfNode)val2);
  }
}
