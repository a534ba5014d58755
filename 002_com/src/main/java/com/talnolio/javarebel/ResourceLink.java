/*
 * Binds a normalised path to a non-empty array of file sets, with a recursive flag. Equality and
 * hashing use the path and the sources but not the flag.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

public class ResourceLink
{
  private final String path;

  private final AbstractFileSet[] sources;

  private final boolean recursive;

  public ResourceLink(String path, AbstractFileSet[] sources) {
    this(path, sources, false);
  }

  public ResourceLink(String path, AbstractFileSet[] sources, boolean recursive) {
    // Sources are checked before the path is touched; null and empty arrays are both rejected.
    if (sources == null) throw new IllegalArgumentException("'source' is required");
    if (sources.length == 0) throw new IllegalArgumentException("'source' must not be empty");
    // A null path becomes the empty string, and one leading and one trailing slash are stripped.
    // So "/web/" becomes "web", and "/" becomes "".
    if (path == null) {
      path = "";
    }
    else {
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      if (path.endsWith("/")) {
        path = path.substring(0, path.length()-1);
      }
    }

    this.path = path;
    // The array is stored as passed, and getSources returns that same array, so changes made by
    // the caller show through.
    this.sources = sources;
    this.recursive = recursive;
  }

  public String getPath()
  {
    return path;
  }

  public AbstractFileSet[] getSources()
  {
    return sources;
  }

  public boolean isRecursive()
  {
    return recursive;
  }

  @Override
  public String toString() {
    // An empty path, as left after normalising null or "/", is left out of the text.
    if (path.length() == 0) {
      return "Link " + Arrays.asList(sources);
    }
    else {
      return "Link '" + path + "' <- " + Arrays.asList(sources);
    }
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((path == null) ? 0 : path.hashCode());
    result = prime * result + ArrayUtils.arrayHashCode(sources);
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
    ResourceLink other = (ResourceLink)obj;
    if (path == null) {
      if (other.path != null)
        return false;
    }
    else if (!path.equals(other.path))
      return false;
    if (!Arrays.equals(sources, other.sources))
      return false;
    return true;
  }

}
