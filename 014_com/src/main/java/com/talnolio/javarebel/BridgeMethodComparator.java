/*
 * Orders Methods so non-bridge ones come before bridge ones: compare yields 1 or -1, and 0 when
 * both or neither are bridges.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Comparator;

final class BridgeMethodComparator implements Comparator {

  public int compareMethods(final Method m1, final Method m2) {
    int score = 0;
    if (m1.isBridge()) {
      score += 1;
    }
    if (m2.isBridge()) {
      score -= 1;
    }
    return score;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareMethods((Method) o1, (Method) o2);
  }

}
