package com.talnolio.reload;

import java.util.Comparator;

/**
 * Orders class versions by creation, i.e. by ascending instance id.
 */
class OrderedItemComparator implements Comparator<ClassVersions> {

  @Override
  public int compare(ClassVersions a, ClassVersions b) {
    return Integer.compare(a.getInstanceId(), b.getInstanceId());
  }
}
