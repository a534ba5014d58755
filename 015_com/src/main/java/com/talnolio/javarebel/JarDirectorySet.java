/*
 * Describes an existing absolute directory whose matching files, by default every .jar at any
 * depth, are listed through the inherited matcher. The constructor validates the path and stores
 * its canonical form, which equality, hashing and listing all use.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class JarDirectorySet extends ResourceLocation {

  private final File canonicalDir;

  public JarDirectorySet(String dir, String[] includes, String[] excludes) {
    // Patterns are defaulted inside the super call because it has to come first, so the null check
    // on dir only runs afterwards.
    super(defaultPatterns(includes, excludes), excludes);
    if (dir == null)
      throw new IllegalArgumentException("Name must be provided");
    File dirFile = new File(dir);
    if (!dirFile.exists())
      throw new IllegalArgumentException("Directory '" + dir + "' does not exist");
    if (dirFile.isFile())
      throw new IllegalArgumentException("Directory '" + dir + "' is a file");
    if (!dirFile.isAbsolute())
      throw new IllegalArgumentException("Path of directory '" + dir + "' is not absolute");
    try {
      // The canonical form lets two spellings of the same directory compare equal.
      canonicalDir = dirFile.getCanonicalFile();
    } catch (IOException ioe) {
      throw new IllegalStateException("Could not get canonical path of directory '" + dir + "'");
    }
  }

  @Override
  public File getFile() {
    return canonicalDir;
  }

  public File[] listJarFiles() {
    return FileHelper.listMatchingFiles(canonicalDir, matcher);
  }

  @Override
  public String toString() {
    return "JARSet [" + canonicalDir + "]" + super.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    return prime * result + ((canonicalDir == null) ? 0 : canonicalDir.hashCode());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    if (!super.equals(obj))
      return false;
    JarDirectorySet other = (JarDirectorySet) obj;
    // The same reference, including both being null, counts as equal.
    if (canonicalDir == other.canonicalDir)
      return true;
    if (canonicalDir == null || !canonicalDir.equals(other.canonicalDir))
      return false;
    return true;
  }

  private static String[] defaultPatterns(String[] includes, String[] excludes) {
    if ((includes == null || includes.length == 0) && (excludes == null || excludes.length == 0)) {
      return new String[] {"**/*.jar"};
    } else {
      return includes;
    }
  }

}
