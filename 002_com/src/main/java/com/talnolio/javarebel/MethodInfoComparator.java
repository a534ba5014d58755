/*
 * Raw Comparator ordering ResolvedMethod objects by name, then descriptor; ClassChangeFactory's
 * TreeSets use it, so their equality looks only at those two values.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class MethodInfoComparator
  implements Comparator
{
  public int compareMethodInfo(ResolvedMethod o1, ResolvedMethod o2)
  {
    int res = o1.getName().compareTo(o2.getName());
    return res == 0 ? o1.getDescriptor().compareTo(o2.getDescriptor()) : res;
  }

  @Override
  public int compare(Object o1, Object o2) { return compareMethodInfo((ResolvedMethod)o1, (ResolvedMethod)o2); }
}
