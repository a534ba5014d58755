package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Array helpers for building small lookup sets.
 */
public final class ArrayUtil3 {

  private ArrayUtil3() {
  }

  /**
   * A new mutable set holding the given elements.
   */
  @SafeVarargs
  public static <T> Set<T> asSet(T... elements) {
    return new HashSet<T>(Arrays.asList(elements));
  }
}
