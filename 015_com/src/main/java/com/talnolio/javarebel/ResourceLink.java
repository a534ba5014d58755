/*
 * Pairs a web path with one or more resource locations that serve it, plus an enabled flag that
 * defaults to false. The path is normalized during construction and is never null afterwards.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

public class ResourceLink {

  private final String path;
  private final ResourceLocation[] sources;
  private final boolean enabled;

  public ResourceLink(String path, ResourceLocation[] sources) {
      this(path, sources, false);
  }

  public ResourceLink(String path, ResourceLocation[] sources, boolean enabled) {
    if (sources == null) throw new IllegalArgumentException("'source' is required");
    if (sources.length == 0) throw new IllegalArgumentException("'source' must not be empty");
    // Normalization removes at most one leading and one trailing slash, so '/app/' becomes 'app',
    // '/' becomes '' and '//x' becomes '/x'.
    if (path == null) path = "";
    if (path.startsWith("/")) path = path.substring(1);
    if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
    
    this.path = path;
    this.sources = sources;
    this.enabled = enabled;
  }

  public String getPath() {
    return path;
  }

  public ResourceLocation[] getSources() {
    return sources;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String toString() {
    // An empty path is printed without quotes or the arrow.
    if (path.length() == 0) {
      return "Link " + Arrays.asList(sources);
    } else {
      return "Link '" + path + "' <- " + Arrays.asList(sources);
    }
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashing and equality use the path and sources only, and the enabled flag takes no part.
    result = prime * result + (path == null ? 0 : path.hashCode());
    result = prime * result + ArrayHashes.hash(sources);
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ResourceLink other = (ResourceLink) obj;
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
