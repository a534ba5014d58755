/*
 * Represents one existing directory given by an absolute path, which the constructor checks and
 * canonicalizes once, together with the include and exclude patterns and filter inherited from
 * ResourceLocation. Equality and hashing combine the inherited pattern arrays with the canonical
 * directory, so two spellings of the same directory compare equal.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class DirResource extends ResourceLocation {

  private final File canonicalDir;

  public DirResource(String name, String[] includes, String[] excludes) {
    super(includes, excludes);
    // The checks run in this order, so a relative path that does not exist is reported as missing
    // rather than as not absolute.
    if (name == null) throw new IllegalArgumentException("Name must be provided");
    File f = new File(name);
    if (!f.exists()) throw new IllegalArgumentException("Directory '" + name + "' does not exist");
    if (f.isFile()) throw new IllegalArgumentException("Directory '" + name + "' is a file");
    if (!f.isAbsolute()) throw new IllegalArgumentException("Path of directory '" + name + "' is not absolute");
    try {
      // The canonical form resolves '.' and '..' segments, so '/a/b/../c' and '/a/c' give the same
      // field value and equal objects.
      canonicalDir = f.getCanonicalFile();
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of directory '" + name + "'");
    }
  }

  public File getFile() {
    return canonicalDir;
  }

  public File getCanonicalDir() {
    return canonicalDir;
  }
  
  public ResourceFilter getMatcher() {
    return matcher;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Dir [").append(canonicalDir).append("]");
    sb.append(super.toString());
    return sb.toString();
  }

  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((canonicalDir == null) ? 0 : canonicalDir.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    if (!super.equals(obj))
      return false;
    DirResource other = (DirResource) obj;
    if (canonicalDir == other.canonicalDir)
      return true;
    if (canonicalDir == null || other.canonicalDir == null)
      return false;
    if (!canonicalDir.equals(other.canonicalDir))
      return false;
    return true;
  }
}
