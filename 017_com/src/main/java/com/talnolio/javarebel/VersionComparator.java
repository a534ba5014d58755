/*
 * Orders version strings by parsing both with VersionNumber.parse and comparing them with
 * compareVersion. Any argument that is not a String causes a ClassCastException.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares version strings.
 *
 * @see com.talnolio.javarebel.VersionNumber
 */
public class VersionComparator implements Serializable, Comparator {
  private static final long serialVersionUID = 1;

  public int compareVersionStrings(String version1, String version2) {
    VersionNumber parsed1 = VersionNumber.parse(version1);
    VersionNumber parsed2 = VersionNumber.parse(version2);
    return parsed1.compareVersion(parsed2);
  }


  public int compare(Object version1, Object version2) {
    return compareVersionStrings((String) version1, (String) version2);
  }
}
