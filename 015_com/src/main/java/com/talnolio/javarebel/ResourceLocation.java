/*
 * Abstract base for file locations that carry include and exclude patterns. It builds the shared
 * filter once from the patterns and supplies pattern-based toString, hashCode and equals for
 * subclasses to extend.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;

public abstract class ResourceLocation {

  private final String[] includes;
  private final String[] excludes;

  protected final ResourceFilter matcher;

  public ResourceLocation(String[] includes, String[] excludes) {
    // Empty arrays become null so that "no patterns" has a single representation. Empty and
    // missing patterns then compare equal, hash alike and are left out of toString.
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

  public abstract File getFile();

  public String toString() {
    StringBuilder sb = new StringBuilder();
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

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtils.arrayHashCode(excludes);
    result = prime * result + ArrayUtils.arrayHashCode(includes);
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ResourceLocation other = (ResourceLocation) obj;
    // Arrays.equals is order-sensitive, so ['a','b'] and ['b','a'] make two locations unequal even
    // though they list the same patterns.
    if (!Arrays.equals(excludes, other.excludes))
      return false;
    if (!Arrays.equals(includes, other.includes))
      return false;
    return true;
  }
}
