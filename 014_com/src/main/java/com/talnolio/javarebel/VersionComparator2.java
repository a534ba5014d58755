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
  public int compareVersions(ReloadContext c1, ReloadContext c2) {
    // Orders by instance id, oldest first. It compares rather than subtracts, so distant ids
    // cannot overflow the result.
    return c1.getInstanceId() < c2.getInstanceId() ? -1 : c1.getInstanceId() == c2.getInstanceId() ? 0 : 1;
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Any argument that is not a ReloadContext throws ClassCastException.
    return compareVersions((ReloadContext) o1, (ReloadContext) o2);
  }
}
