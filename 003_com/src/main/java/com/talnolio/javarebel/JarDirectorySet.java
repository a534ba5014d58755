/*
 * Pattern set bound to one existing absolute directory, used to list the jar files under it that
 * match the include and exclude patterns. The constructor checks the path and stores its canonical
 * form, which equals and hashCode then use together with the patterns.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class JarDirectorySet extends PatternSet {

  private final File directory;

  public JarDirectorySet(String dir, String[] includes, String[] excludes) {
    // The default include pattern is worked out before the super call, because super must be the
    // first statement and the directory checks can only come after it.
    super(withDefaultIncludes(includes, excludes), excludes);
    if (dir == null) {
      throw new IllegalArgumentException("Name must be provided");
    }

    // Checks run in order: the path must exist, must not be a plain file, and must be absolute.
    // Only then is it made canonical, so two spellings of the same directory compare equal.
    File f = new File(dir);
    if (!f.exists()) {
      throw new IllegalArgumentException("Directory '" + dir + "' does not exist");
    }

    if (f.isFile()) {
      throw new IllegalArgumentException("Directory '" + dir + "' is a file");
    }

    if (!f.isAbsolute()) {
      throw new IllegalArgumentException("Path of directory '" + dir + "' is not absolute");
    }
    try {
      directory = f.getCanonicalFile();
    } catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of directory '" + dir + "'");
    }
  }

  public File[] listJars() {
    return TimestampUpdater.listFiles(directory, m);
  }

  public String toString() {
    return "JARSet [" + directory + "]" + super.toString();
  }

  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((directory == null) ? 0 : directory.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    JarDirectorySet other = (JarDirectorySet) obj;
    if (directory == null) {
      if (other.directory != null)
        return false;
    } else if (!directory.equals(other.directory))
      return false;
    return true;
  }

  // private:
  private static String[] withDefaultIncludes(String[] includes, String[] excludes) {
    if ((includes == null || includes.length == 0) && (excludes == null || excludes.length == 0)) {
      includes = new String[] { "**/*.jar" };
    }
    return includes;
  }

}
