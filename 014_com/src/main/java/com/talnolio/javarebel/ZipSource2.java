/*
 * Reload source backed by an archive file: copying unpacks it into the destination with the zip
 * library, and path and label come from the file.
 */
package com.talnolio.javarebel;

import java.io.File;

class ZipSource2 extends ReloadSource {
  
  private final File zipFile;
  
  public ZipSource2(File zipFile) {
    this.zipFile = zipFile;
  }
  
  @Override
  public void copyTo(File dest) {
    org.zeroturnaround.zip.ZipUtil.unpack(zipFile, dest);
  }
  
  @Override
  public String getPath2() {
    return zipFile.getPath();
  }
  
  @Override
  public String toString() {
    return "Zip '" + getPath2() + "'";
  }
}
