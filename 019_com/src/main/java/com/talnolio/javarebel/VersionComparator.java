/*
 * Orders change sets by ascending id for the binary searches; the raw Comparator casts both
 * arguments to ChangeSet.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

final class VersionComparator implements Comparator {

  public int compareVersions(ChangeSet c1, ChangeSet c2) {
    return (c1.getId() < c2.getId() ? -1 : (c1.getId() == c2.getId() ? 0 : 1));
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareVersions((ChangeSet) o1, (ChangeSet) o2);
  }

}
