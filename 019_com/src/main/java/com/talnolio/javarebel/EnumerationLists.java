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
    return java.util.Collections.list(e);
  }
}
