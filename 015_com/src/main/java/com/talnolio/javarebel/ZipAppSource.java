/*
 * Application packaged as one archive: copyTo unpacks it, getRootPath is the archive's path, and
 * the hash is taken over the archive's raw bytes.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;

class ZipAppSource implements AppSource {

  private final File zipFile;

  /**
   * Only checks for a regular file: forFile probes the zip format before calling this, forPath
   * does not.
   */
  public ZipAppSource(File file) {
    if (!file.isFile())
      throw new IllegalArgumentException("not a file: " + file);
    this.zipFile = file;
    AppSourceUtil.logger.info("created Zip source: " + file);
  }

  @Override
  public void copyTo(File dir) {
    FileCopier.extract(zipFile, dir);
  }

  @Override
  public String getRootPath() {
    return zipFile.getPath();
  }

  @Override
  public String computeHash() {
    FileInputStream fis = null;
    try {
      // The stream is closed in finally; any failure while opening or hashing is logged and gives
      // null.
      fis = new FileInputStream(zipFile);
      return HashUtil.hashStream(fis);
    } catch(Exception ex) {
      AppSourceUtil.logger.error("Computing hash for zip file {} failed with {} . Returning null", zipFile, ex);
      return null;
    } finally {
      StreamUtil.close(fis);
    }
  }

  @Override
  public String toString() {
    return "Zip '" + getRootPath() + "'";
  }

}
