/*
 * Sorts StatsNode values by timeNanos in descending order, since a's time is subtracted from b's,
 * so the node with the most time comes first.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class ChildTimeComparator
  implements Comparator<StatsNode>
{
  final StatsNode node;
  
  ChildTimeComparator(StatsNode node)
  {
    this.node = node;
  }
  
  public int compareByTime(StatsNode a, StatsNode b)
  {
    return Long.signum(b.timeNanos.get() - a.timeNanos.get());
  }
  
  @Override
  public int compare(StatsNode a, StatsNode b)
  {
    return compareByTime(a, b);
  }
}
