/*
 * Resource root for a directory of JAR files. The constructor requires a non-null path that
 * exists, is not a file and is absolute, and stores its canonical form, so sources reached by
 * different spellings of one directory compare equal. When neither include nor exclude patterns
 * are given, the include patterns default to every .jar at any depth. listJarFiles passes the
 * directory and the inherited pathFilter to FileUtils.listFiles2 under the current access-control
 * context.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;

/**
 * Resource root backed by a directory containing JAR files.
 */
public class JarDirectorySource extends ResourceRoot {
  private final File directory;

  public JarDirectorySource(String directory, String[] folders, String[] excludes) {
    super(defaultPatterns(folders, excludes), excludes);
    if (directory == null) {
      throw new IllegalArgumentException("Name must be provided");
    }
    File dir = new File(directory);
    if (!dir.exists()) {
      throw new IllegalArgumentException("Directory '" + directory + "' does not exist");
    }
    if (dir.isFile()) {
      throw new IllegalArgumentException("Directory '" + directory + "' is a file");
    }
    if (!dir.isAbsolute()) {
      throw new IllegalArgumentException("Path of directory '" + directory + "' is not absolute");
    }
    try {
      this.directory = dir.getCanonicalFile();
    } catch (IOException ioe) {
      throw new IllegalStateException("Could not get canonical path of directory '" + directory + "'");
    }
  }

  @Override
  public File getFile() {
    return directory;
  }

  public File[] listJarFiles() {
    return FileUtils.listFiles2(directory, pathFilter, AccessController.getContext());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("JARSet [");
    sb.append(directory);
    sb.append("]");

    sb.append(super.toString());

    return sb.toString();
  }

  @Override
  public int hashCode() {
    // Hash and equality extend the superclass ones with the canonical directory, so both parts
    // must match.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((directory == null) ? 0 : directory.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    JarDirectorySource other = (JarDirectorySource) obj;
    return directory == other.directory || (directory != null && directory.equals(other.directory));
  }

  private static String[] defaultPatterns(String[] patterns, String[] excludes) {
    if ((patterns == null || patterns.length == 0) && (excludes == null || excludes.length == 0)) {
      patterns = new String[] { "**/*.jar" };
    }
    return patterns;
  }

}
