/*
 * Application source backed by an archive file: copying unzips it into the destination, and the
 * archive's own path is reported for the cache-location check.
 */
package com.talnolio.javarebel;

import java.io.File;

class ZipSource extends AppSource
{
  private final File zipFile;

  public ZipSource(File zipFile)
  {
    this.zipFile = zipFile;
  }

  public void copyTo(File dest)
  {
    ZipUtil.unzip(this.zipFile, dest);
  }

  public String getPath2()
  {
    return this.zipFile.getPath();
  }

  public String toString()
  {
    return new StringBuffer().append("Zip '").append(getPath2()).append("'").toString();
  }
}
