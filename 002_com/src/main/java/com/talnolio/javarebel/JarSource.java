/*
 * Represents one JAR file on the local file system as a resource source, with the include and
 * exclude filter built by the base class and no default patterns. The constructor validates the
 * path and stores its canonical form, which getFile, getJarFile, equality and hashing all use.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * JAR file on the local file system.
 */
public class JarSource extends AbstractFileSet
{
  private final File jar;

  public JarSource(String name, String[] includes, String[] excludes)
  {
    super(includes, excludes);

    if (name == null) {
      throw new IllegalArgumentException("Name must be provided");
    }

    File jar = new File(name);
    // Checks run in order: null name, missing file, directory, relative path, then whether the
    // file opens as a JAR. So a relative path to a broken archive is reported as not absolute.
    if (!jar.exists()) {
      throw new IllegalArgumentException("File '" + name + "' does not exist");
    }
    if (jar.isDirectory()) {
      throw new IllegalArgumentException("File '" + name + "' is a directory");
    }
    if (!jar.isAbsolute()) {
      throw new IllegalArgumentException("Path of file '" + name + "' is not absolute");
    }

    if (!FileHelper.isValidJar(jar)) {
      throw new IllegalArgumentException("File '" + name + "' could not be opened as a JAR file");
    }

    // Canonicalising comes last, so the JAR check ran on the path as given.
    try {
      this.jar = jar.getCanonicalFile();
    }
    catch (IOException e) {
      throw new IllegalStateException("Could not get canonical path of file '" + name + "'");
    }
  }

  @Override
  public File getFile()
  {
    return jar;
  }

  public File getJarFile()
  {
    return jar;
  }

  public ResourceFilter getFilter()
  {
    return filter;
  }

  @Override
  public String toString() {
    return "JAR [" + jar + "]" + super.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((jar == null) ? 0 : jar.hashCode());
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
    JarSource other = (JarSource)obj;
    if (jar == other.jar) {
      return true;
    }
    else {
      return jar == null ? false : jar.equals(other.jar);
    }
  }
}
