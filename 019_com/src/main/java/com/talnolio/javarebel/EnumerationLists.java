package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.List;

/**
 * Methods for converting java.util.Enumeration instances to java.util.List.
 */

public class EnumerationLists {

  /**
   * Convert java.util.Enumeration to java.util.List.
   */
  public static List toList(Enumeration e) {
    // The enumeration is adapted to an Iterator so Lists.toList can consume it.
    return Lists.toList(new EnumerationIterator(e));
  }
}
