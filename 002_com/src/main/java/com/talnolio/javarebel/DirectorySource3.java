/*
 * Application source backed by a directory that must already exist when it is constructed.
 * Extraction copies the whole tree into the target, and the content hash is built from per-file
 * hashes of the directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class DirectorySource3 implements AppSource {

  private final File dir;

  public DirectorySource3(File dir) {
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("not a dir: " + dir);
    }

    this.dir = dir;
    AppSourceUtil.logger.info("created Dir source: {}", dir);
  }

  @Override
  public void extract(File target) throws IOException {
    FileHelper.copyDirectory(dir, target);
  }

  @Override
  public String getPath2() {
    return dir.getPath();
  }

  @SuppressWarnings("unchecked")
  @Override
  public String computeHash() {
    try {
      Map hashes = RemotingHelper.getHashCodes(dir, false);
      // The generated _wl_cls_gen.jar entry is dropped from the map, so its presence or contents
      // never change this directory's hash.
      hashes.remove("WEB-INF/lib/_wl_cls_gen.jar");
      return AppSourceUtil.computeHash(hashes);
    } catch (Exception t) {
      AppSourceUtil.logger.error("Computing hash for directory {} failed with {} . Returning null", dir, t);
      // Failures return null instead of throwing. RemotingApp.isHashChanged treats a null current
      // hash as a change.
      return null;
    }
  }

  @Override
  public boolean isReady() {
    return dir.exists();
  }

  public String toString() {
    return "Dir '" + getPath2() + "'";
  }
}
