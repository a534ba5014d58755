/*
 * Describes a directory given by an absolute path, whose contents are listed through the filter
 * from the base class. The constructor checks the path and stores its canonical form. getFile
 * returns that form, and equality and hashing use it together with the patterns.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Set of directories under a base directory, matched by the include and exclude patterns.
 */
public class DirectorySet extends AbstractFileSet
{

  private final File directory;

  public DirectorySet(String name, String[] includes, String[] excludes)
  {
    // The default pattern is worked out before the superclass builds its filter, so a set with no
    // patterns at all gets the catch-all include.
    super(defaultIncludes(includes, excludes), excludes);

    if (name == null) {
      throw new IllegalArgumentException("Name must be provided");
    }

    File directory = new File(name);
    if (!directory.exists()) {
      throw new IllegalArgumentException("Directory '" + name + "' does not exist");
    }
    if (directory.isFile()) {
      throw new IllegalArgumentException("Directory '" + name + "' is a file");
    }
    if (!directory.isAbsolute()) {
      throw new IllegalArgumentException("Path of directory '" + name + "' is not absolute");
    }
    // Canonicalising means two absolute spellings of the same directory, such as one with '..'
    // segments, end up equal.
    try {
      this.directory = directory.getCanonicalFile();
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of directory '" + name + "'");
    }
  }

  @Override
  public File getFile()
  {
    return directory;
  }

  public File[] getFiles()
  {
    return FileHelper.findFiles(directory, filter);
  }

  @Override
  public String toString() {
    return "DirSet [" + directory + "]" + super.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((directory == null) ? 0 : directory.hashCode());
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
    if (!super.equals(obj))
      return false;
    DirectorySet other = (DirectorySet)obj;
    if (directory == other.directory) {
      return true;
    }
    else {
      return directory == null ? false : directory.equals(other.directory);
    }
  }

  /**
   * The catch-all pattern is used only when both arrays are null or empty. With excludes given but
   * no includes, the includes stay as passed, and the base class then stores null for them.
   */
  private static String[] defaultIncludes(String[] includes, String[] excludes) {
    if ( (includes == null || includes.length == 0) && (excludes == null || excludes.length == 0)) {
      return new String[] { "*" };
    } else {
      return includes;
    }
  }

}
