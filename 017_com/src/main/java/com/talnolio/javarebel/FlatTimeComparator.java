package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Orders profiles by descending totalTime, the same rule that MethodTimeComparator applies.
 */
class FlatTimeComparator implements Comparator {

  final MethodProfile profile;

  FlatTimeComparator(MethodProfile profile) {
    this.profile = profile;
  }

  /**
   * Orders profiles by descending total time.
   */
  public int compareByTime(MethodProfile left, MethodProfile right) {
    // Explicit comparisons keep the sign right even for very large nanosecond totals, where
    // subtraction could overflow.
    if(left.totalTime > right.totalTime) {
      return -1;
    }
    if(right.totalTime > left.totalTime) {
      return 1;
    }
    return 0;
  }

  /**
   * Compares its two profiles for order. Returns a negative integer, zero, or a positive integer as the first
   * argument is less than, equal to, or greater than the second. The implementor must ensure that
   * <CODE>sgn(compare(x, y)) == -sgn(compare(y, x))</CODE> for all <CODE>x</CODE> and <CODE>y</CODE>.
   *
   * <p>
   * In the foregoing description, the notation <code>sgn(</code><i>expression</i><code>)</code> designates the mathematical
   * <i>signum</i> function, which is defined to return one of <code>-1</code>, <code>0</code>, or <code>1</code>
   * according to whether the value of <i>expression</i> is negative, zero or positive.
   *
   * @param o1 the first object to be compared.
   * @param o2 the second object to be compared.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than
   *         the second.
   * @throws ClassCastException if the arguments' types prevent them from being compared by this comparator.
   */
  public int compare(Object o1, Object o2) {
    // Ties return 0 and keep insertion order under a stable sort. Other types fail with
    // ClassCastException.
    return compareByTime((MethodProfile) o1, (MethodProfile) o2);
  }
}
