/*
 * Recursive file listener that evicts its owning DirectoryCache on every add, remove or dirty
 * event. It clears the owner's listening flag once the watched directory itself is gone. A watcher
 * failure marks the owner as failed.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class CacheWatcher extends FileEventAdapter {
  final DirectoryCache owner;

  CacheWatcher(DirectoryCache owner) {
    this.owner = owner;
  }

  @Override
  public boolean isRecursive() {
    return true;
  }

  /**
   * Clean cache.
   */
  @Override
  public void onFileAdd(File file) {
    owner.evict();
  }

  /**
   * Clean cache and stop listening for removal on same directory.
   */
  @Override
  public void onFileRemove(File file) {
    owner.evict();
    if (owner.dir.equals(file)) {
      owner.listening.set(false);
    }
  }

  @Override
  public void onFileDirty(File file) {
    owner.evict();
    // A null file is treated as a possible event on the directory itself, and listening stops only
    // if the directory really no longer exists.
    if ((file == null || owner.dir.equals(file)) && !owner.dir.exists()) {
      owner.listening.set(false);
    }
  }

  @Override
  public void onFailure() {
    owner.failed = true;
    DirectoryCache.LOG.info("Native watcher failure for '{}' disable cache.", owner.dir);
    // just in case evict cache
    owner.evict();
  }
}
