/*
 * Describes a directory whose matching files are listed on demand. The constructor validates and
 * canonicalizes an absolute directory path, and listFiles passes that directory and the inherited
 * filter to FileHelper.findFiles. When neither include nor exclude patterns are given, a single
 * '*' include is supplied before the filter is built.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class DirSetResource extends ResourceLocation {

  private final File canonicalDir;

  public DirSetResource(String name, String[] includes, String[] excludes) {
    // defaultIncludes is static because it has to run inside the super call, before this instance
    // exists.
    super(defaultIncludes(includes, excludes), excludes);
    if (name == null) throw new IllegalArgumentException("Name must be provided");
    File f = new File(name);
    if (!f.exists()) throw new IllegalArgumentException("Directory '" + name + "' does not exist");
    if (f.isFile()) throw new IllegalArgumentException("Directory '" + name + "' is a file");
    if (!f.isAbsolute()) throw new IllegalArgumentException("Path of directory '" + name + "' is not absolute");
    try {
      canonicalDir = f.getCanonicalFile();
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of directory '" + name + "'");
    }
  }

  public File getFile() {
    return canonicalDir;
  }

  public File[] listFiles() {
    // The search is delegated on every call, and nothing is cached here.
    return FileHelper.findFiles(canonicalDir, matcher);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DirSet [").append(canonicalDir).append("]");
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
    DirSetResource other = (DirSetResource) obj;
    if (canonicalDir == other.canonicalDir)
      return true;
    if (canonicalDir == null || other.canonicalDir == null)
      return false;
    if (!canonicalDir.equals(other.canonicalDir))
      return false;
    return true;
  }

  private static String[] defaultIncludes(String[] includes, String[] excludes) {
    // Null and empty arrays count the same here. When only excludes are given, includes passes
    // through unchanged, and ResourceLocation then turns an empty array into null.
    if ((includes == null || includes.length == 0) && (excludes == null || excludes.length == 0)) {
      return new String[] { "*" };
    }
    else {
      return includes;
    }
  }
}
