/*
 * Holds the include and exclude patterns shared by file and JAR sources. It turns them into a
 * filter once, in the constructor, and bases string form, hashing and equality on the two pattern
 * arrays. Subclasses supply the file the set refers to.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;

public abstract class AbstractFileSet
{

  private final String[] includes;

  private final String[] excludes;

  protected final ResourceFilter filter;

  public AbstractFileSet(String[] includes, String[] excludes) {
    // Empty arrays are turned into null, so an empty array and null print, hash and compare the
    // same. The filter is then built from these normalised values.
    if (includes != null && includes.length == 0) {
      includes = null;
    }
    if (excludes != null && excludes.length == 0) {
      excludes = null;
    }

    this.includes = includes;
    this.excludes = excludes;

    this.filter = IncludeExcludeFilter.create(includes, excludes);
  }

  public abstract File getFile();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    if (includes != null) {
      builder.append(" includes=").append(Arrays.asList(includes));
    }
    if (excludes != null) {
      builder.append(" excludes=").append(Arrays.asList(excludes));
    }

    return builder.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtils.arrayHashCode(excludes);
    result = prime * result + ArrayUtils.arrayHashCode(includes);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AbstractFileSet other = (AbstractFileSet)obj;
    if (!Arrays.equals(excludes, other.excludes))
      return false;
    if (!Arrays.equals(includes, other.includes))
      return false;
    return true;
  }

}
