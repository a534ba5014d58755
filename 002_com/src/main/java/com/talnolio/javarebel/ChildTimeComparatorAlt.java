/*
 * Gives the same descending order by timeNanos. For example, with a at 9 ns and b at 5 ns,
 * signum(5 - 9) = -1, so a sorts first.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class ChildTimeComparatorAlt
  implements Comparator<StatsNode>
{
  final StatsNode node;
  
  ChildTimeComparatorAlt(StatsNode node)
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
