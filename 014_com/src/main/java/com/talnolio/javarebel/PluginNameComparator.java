package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.Plugin;

/**
 * Raw Comparator: compare casts both arguments, so a non-Plugin element throws ClassCastException.
 * Null names sort first.
 */
class PluginNameComparator implements Comparator {

    /**
     * Sorts plugins by their name alphabetically.
     * Nulls come first.
     */
    public int compareByName(Plugin p1, Plugin p2) {
      String n1 = p1.getName();
      String n2 = p2.getName();
      if (n1 == null && n2 == null) return 0;
      if (n1 == null) return -1;
      if (n2 == null) return 1;
      return n1.compareTo(n2);
    }

    public int compare(Object o1, Object o2) {
      return compareByName((Plugin) o1, (Plugin) o2);
    }
  }
