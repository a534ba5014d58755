/*
 * Wraps an existing archive file as an application source. It unzips into a target root on unpack
 * and computes its hash from the file's input stream, so the hash covers the archive itself rather
 * than the unpacked tree.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ZipSource implements RebelSource2 {

  private final File zipFile;

  public ZipSource(File file) {
    if (!file.isFile()) throw new IllegalArgumentException("not a file: " + file);
    this.zipFile = file;
    AppSources.LOG.info("created Zip source: " + file);
  }

  @Override
  public void unpackTo(File targetRoot) throws IOException {
    AppSources.unzip(this.zipFile, targetRoot);
  }

  @Override
  public String getPath() {
    return zipFile.getPath();
  }

  @Override
  public String computeHash() {
    try {
      // The stream is closed by try-with-resources. Any exception, not only I/O, is logged and
      // yields null.
      try (FileInputStream fi = new FileInputStream(zipFile)) {
        return HashUtil.hash(fi);
      }
    } catch (Exception e) {
      AppSources.LOG.error("Computing hash for zip file {} failed with {} . Returning null", zipFile, e);
      return null;
    }
  }

  @Override
  public String toString() {
    return "Zip '" + getPath() + "'";
  }

  @Override
  public boolean exists() {
    return zipFile.exists();
  }
}
