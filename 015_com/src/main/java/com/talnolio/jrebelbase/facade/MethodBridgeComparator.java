/*
 * Comparator used by ReloadFilters to sort reflected methods.
 */
package com.talnolio.jrebelbase.facade;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders bridge methods after non-bridge methods.
 */
final class MethodBridgeComparator implements Comparator {
  /**
   * Gives 1 when only m1 is a bridge, -1 when only m2 is, and 0 otherwise. Arrays.sort on objects
   * is stable, so methods keep their relative order within each group.
   */
  public int compareMethods(Method m1, Method m2) {
    int i = 0;
    if (m1.isBridge())
      i += 1;
    if (m2.isBridge())
      i -= 1;
    return i;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareMethods((Method)o1, (Method)o2);
  }
}
