/*
 * Application source backed by an archive file that must exist when constructed. It unzips into
 * the target, and its hash is an MD5 of the archive file itself.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class ZipSource implements AppSource {

  private final File file;

  public ZipSource(File file) {
    if (!file.isFile()) {
      throw new IllegalArgumentException("not a file: " + file);
    }
    this.file = file;
    AppSourceUtil.logger.info("created Zip source: {}", file);
  }

  @Override
  public void extract(File target) throws IOException {
    AppSourceUtil.unzipFile(file, target);
  }

  @Override
  public String getPath2() {
    return file.getPath();
  }

  @Override
  public String computeHash() {
    try {
      return HexDigestUtil.md5OfFile(file);
    } catch (Exception t) {
      AppSourceUtil.logger.error("Computing hash for zip file {} failed with {} . Returning null", file, t);
      // Returns null on failure, which RemotingApp.isHashChanged treats as a change.
      return null;
    }
  }

  public String toString() {
    return "Zip '" + getPath2() + "'";
  }

  @Override
  public boolean isReady() {
    // Ready only while the archive file exists.
    return file.exists();
  }

}
