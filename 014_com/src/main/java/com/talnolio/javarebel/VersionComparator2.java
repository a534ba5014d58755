package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * A comparator for comparing versions
 * 
 */
final class VersionComparator2 implements Comparator {

  /** 
   * Performs comparison between two versions
   *
   * @param c1 first version context to compare
   * @param c2 second version context to compare
   * @return -1, 0 or 1 if first is older, the same or younger than second
   */
  public int compareVersions(ChangeSet c1, ChangeSet c2) {
    // Orders by instance id, oldest first. It compares rather than subtracts, so distant ids
    // cannot overflow the result.
    return c1.getId() < c2.getId() ? -1 : c1.getId() == c2.getId() ? 0 : 1;
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Any argument that is not a ChangeSet throws ClassCastException.
    return compareVersions((ChangeSet) o1, (ChangeSet) o2);
  }
}
