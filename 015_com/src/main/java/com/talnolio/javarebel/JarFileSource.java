/*
 * Resource root for a single JAR file. The constructor accepts only an absolute path to an
 * existing non-directory that FileUtils.isValidJar accepts, and keeps its canonical file. getFile
 * and getJarFile both return that file. Unlike the directory source, include and exclude patterns
 * reach the superclass unchanged, with no default.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Resource root backed by a single JAR file.
 */
public class JarFileSource extends ResourceRoot {
  private final File file;

  public JarFileSource(String name, String[] folders, String[] excludes) {
    super(folders, excludes);
    if (name == null) {
      throw new IllegalArgumentException("Name must be provided");
    }
    File jarFile = new File(name);
    if (!jarFile.exists()) {
      throw new IllegalArgumentException("File '" + name + "' does not exist");
    }
    if (jarFile.isDirectory()) {
      throw new IllegalArgumentException("File '" + name + "' is a directory");
    }
    if (!jarFile.isAbsolute()) {
      throw new IllegalArgumentException("Path of file '" + name + "' is not absolute");
    }
    // Each check throws, so only the first failure is reported; the JAR check comes after all the
    // plain path checks.
    if (!FileUtils.isValidJar(jarFile)) {
      throw new IllegalArgumentException("File '" + name + "' could not be opened as a JAR file");
    }
    try {
      this.file = jarFile.getCanonicalFile();
    } catch (IOException ioe) {
      throw new IllegalStateException("Could not get canonical path of file '" + name + "'");
    }
  }

  @Override
  public File getFile() {
    return file;
  }

  public File getJarFile() {
    return file;
  }

  public PathFilter2 getPathFilter() {
    return pathFilter;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("JAR [");
    sb.append(file);
    sb.append("]");

    sb.append(super.toString());

    return sb.toString();
  }

  /**
   * Hash and equality combine the superclass state with the canonical file, so two sources are
   * equal only when both parts match.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((file == null) ? 0 : file.hashCode());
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
    JarFileSource other = (JarFileSource) obj;
    return file == other.file || (file != null && file.equals(other.file));
  }
}
