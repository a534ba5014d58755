/*
 * Map key that pairs a directory with a case-sensitivity flag; two keys are equal only when both
 * match, and the hash multiplies the directory's hash by 7 or 13 depending on the flag.
 */
package com.talnolio.javarebel;

import java.io.File;

class CacheKey3 {
  private File dir;
  private boolean caseSensitive;

  CacheKey3(File dir, boolean caseSensitive) {
    this.dir = dir;
    this.caseSensitive = caseSensitive;
  }

  @Override
  public int hashCode() {
    return dir.hashCode() * (caseSensitive ? 7 : 13);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || !getClass().equals(o.getClass())) {
      return false;
    }
    CacheKey3 key = (CacheKey3) o;
    return dir.equals(key.dir) && caseSensitive == key.caseSensitive;
  }
}
