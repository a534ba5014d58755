/*
 * Wraps an existing directory as an application source. It copies the tree into a target root on
 * unpack, reports the directory's path, and computes a change-detection hash over its file tree.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class DirSource implements RebelSource2 {

  private final File dir;

  public DirSource(File dir) {
    if (!dir.isDirectory()) throw new IllegalArgumentException("not a dir: " + dir);
    this.dir = dir;
    AppSources.LOG.info("created Dir source: " + dir);
  }

  @Override
  public void unpackTo(File targetRoot) throws IOException {
    FileCopyUtil.copyDirectory(dir, targetRoot);
  }

  @Override
  public String getPath() {
    return dir.getPath();
  }

  @Override
  public String computeHash() {
    try {
      // The entry WEB-INF/lib/_wl_cls_gen.jar is dropped from the map before hashing, so that
      // jar's presence or content never alters the hash.
      Map<String, String> hashBasis = RemotingCache.hashTree(dir, false);
      hashBasis.remove("WEB-INF/lib/_wl_cls_gen.jar");
      return AppSources.hashOf(hashBasis);
    } catch (IOException e) {
      // A null result means the hash could not be computed.
      AppSources.LOG.error("Computing hash for directory {} failed with {} . Returning null", dir, e);
      return null;
    }
  }

  @Override
  public boolean exists() {
    return dir.exists();
  }

  @Override
  public String toString() {
    return "Dir '" + getPath() + "'";
  }

}
