/*
 * Orders ClassVersion objects by ascending id; compare casts both arguments to ClassVersion.
 */
package com.talnolio.reload;

import java.util.Comparator;

class KeyComparator implements Comparator {

  public int compareKeys(ClassVersion a, ClassVersion b) {
    return a.getId() < b.getId() ? -1 : (a.getId() == b.getId() ? 0 : 1);
  }

  public int compare(Object a, Object b) {
    return compareKeys((ClassVersion)a, (ClassVersion)b);
  }
}
