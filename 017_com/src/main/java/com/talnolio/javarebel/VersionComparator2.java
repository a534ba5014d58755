/*
 * Orders version strings by parsing both with Version.parse and using Version.compareTo. Arguments
 * that are not Strings throw ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

public class VersionComparator2 implements Comparator {

  /*
   * (non-Javadoc)
   *
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  public int compare(Object arg0, Object arg1) {
    Version v0 = Version.parse((String)arg0);
    Version v1 = Version.parse((String)arg1);
    return v0.compareTo(v1);
  }

}
