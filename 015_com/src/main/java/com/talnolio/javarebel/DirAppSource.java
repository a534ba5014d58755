/*
 * Serves an exploded application directory: copying, the root path and the content hash all work
 * on the directory tree directly.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class DirAppSource implements AppSource {

  private final File dir;

  /**
   * Rejects anything that is not an existing directory, so each instance starts out pointing at a
   * directory.
   */
  public DirAppSource(File dir) {
    if (!dir.isDirectory())
      throw new IllegalArgumentException("not a dir: " + dir);
    this.dir = dir;
    AppSourceUtil.logger.info("created Dir source: " + dir);
  }

  @Override
  public void copyTo(File folder) {
    FileUtil3.copyDirectory(dir, folder);
  }

  @Override
  public String getRootPath() {
    return dir.getPath();
  }

  @Override
  @SuppressWarnings("unchecked")
  public String computeHash() {
    try {
      Map<String, String> hashes = RemotingHelper.getHashCodes(dir, false);
      // The _wl_cls_gen.jar entry is left out of the hash, just as extractTo leaves it out when
      // copying.
      hashes.remove("WEB-INF/lib/_wl_cls_gen.jar");
      return AppSourceUtil.hashEntries(hashes);
    } catch (IOException e) {
      // Failure gives null instead of an exception, so callers must handle a null hash.
      AppSourceUtil.logger.error("Computing hash for directory {} failed with {} . Returning null", dir, e);
      return null;
    }
  }

  @Override
  public String toString() {
    return "Dir '" + getRootPath() + "'";
  }
}
