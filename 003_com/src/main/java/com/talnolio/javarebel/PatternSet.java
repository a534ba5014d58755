/*
 * Holds include and exclude pattern arrays and builds a ResourceFilter from them once, at
 * construction, for subclasses to use through matcher. Equality, hashing and printing go by array
 * contents.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

public abstract class PatternSet {

  private final String[] includes;
  private final String[] excludes;

  // computed
  protected final ResourceFilter matcher;

  /**
   * Empty arrays are turned into null before they are stored and before the filter is built, so an
   * empty array and null give equal sets, the same hash and no text in toString.
   */
  public PatternSet(String[] includes, String[] excludes) {
    if (includes != null && includes.length == 0) {
      includes = null;
    }
    if (excludes != null && excludes.length == 0) {
      excludes = null;
    }

    this.includes = includes;
    this.excludes = excludes;
    this.matcher = IncludeExcludeFilter.create(includes, excludes);
  }

  /**
   * Prints e.g. " includes=[a, b]" followed by any excludes part; the result is empty when both
   * are null.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (includes != null) {
      sb.append(" includes=");
      sb.append(Arrays.asList(includes));
    }
    if (excludes != null) {
      sb.append(" excludes=");
      sb.append(Arrays.asList(excludes));
    }

    return sb.toString();
  }

  /** {@inheritDoc} */
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ArrayUtil.hashObjects(excludes);
    result = PRIME * result + ArrayUtil.hashObjects(includes);
    return result;
  }

  /** {@inheritDoc} */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    final PatternSet other = (PatternSet) obj;
    if (!Arrays.equals(excludes, other.excludes)) return false;
    if (!Arrays.equals(includes, other.includes)) return false;
    return true;
  }

}
