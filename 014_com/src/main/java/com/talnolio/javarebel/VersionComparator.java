/*
 * Orders version strings by parsing each with Version.parse and delegating to compareVersion;
 * compare casts its arguments, so a non-String throws ClassCastException.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A simple comparator to test versions
 */
public class VersionComparator implements Serializable, Comparator {

  private static final long serialVersionUID = 1L;

  public int compareVersions(String one, String another) {
    com.talnolio.javarebel.Version a = com.talnolio.javarebel.Version.parse(one);
    com.talnolio.javarebel.Version b = com.talnolio.javarebel.Version.parse(another);
    return a.compareVersion(b);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareVersions((String) o1, (String) o2);
  }
}
