package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Comparator;

public class VersionComparator implements Serializable, Comparator {

  private static final long serialVersionUID = 1L;

  public VersionComparator() {
  }

  /**
   * Parses both strings as versions and compares them.
   * 
   * @see JRebelVersion#parse(String) 
   */
  public int compareStrings(String v1, String v2) {
    JRebelVersion ver1 = JRebelVersion.parse(v1);
    JRebelVersion ver2 = JRebelVersion.parse(v2);
    return ver1.compareVersions(ver2);
  }

  /**
   * Parses both strings as versions and compares them.
   * 
   * @see JRebelVersion#parse(String)
   */
  @Override
  public int compare(Object arg0, Object arg1) {
    // Both arguments must be Strings, or a ClassCastException is thrown. Null or blank strings
    // parse to empty versions rather than failing.
    return compareStrings ((String) arg0, (String) arg1);
  }
}
