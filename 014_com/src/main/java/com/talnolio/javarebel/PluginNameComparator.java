/*
 * Raw comparator that casts both arguments to Plugin and orders them by getName with
 * String.compareTo, null names first and two nulls equal; non-Plugin arguments throw
 * ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.Plugin;

class PluginNameComparator implements Comparator {

    /**
     * Sorts plugins by their name alphabetically.
     * Nulls come first.
     */
    public int compareByName(Plugin p1, Plugin p2) {
      String name1 = p1.getName();
      String name2 = p2.getName();
      if (name1 == null && name2 == null) return 0;
      if (name1 == null) return -1;
      if (name2 == null) return 1;
      return name1.compareTo(name2);
    }

    public int compare(Object o1, Object o2) {
      return compareByName((Plugin) o1, (Plugin) o2);
    }
  }
