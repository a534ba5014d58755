/*
 * Application source backed by a plain directory: copying delegates to a directory copy, and the
 * reported path is the directory's own path.
 */
package com.talnolio.javarebel;

import java.io.File;

class DirSource extends AppSource
{
  private final File dir;

  public DirSource(File dir)
  {
    this.dir = dir;
  }

  public void copyTo(File dest)
  {
    FileCopier.copyDirectory(this.dir, dest);
  }

  public String getPath2()
  {
    return this.dir.getPath();
  }

  public String toString()
  {
    return new StringBuffer().append("Dir '").append(getPath2()).append("'").toString();
  }
}
