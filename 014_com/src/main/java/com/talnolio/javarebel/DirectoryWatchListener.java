/*
 * Watches the owner's directory tree recursively and turns each add, remove or dirty event into an
 * eviction of the owner's subdirectory cache. When the watched directory itself is gone, listening
 * is cleared so the owner registers again on its next cache lookup. A watcher failure sets
 * watcherFailed, moving the owner to its no-watcher mode.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

/**
 * Helper file event listener to detect changes in this directory.
 */
class DirectoryWatchListener extends FileEventAdapter {

  final DirectoryRebelSource owner;

  DirectoryWatchListener(DirectoryRebelSource owner) {
    super();
    this.owner = owner;
  }

  @Override
  public boolean isRecursive() {
    // watch subdirectories as well
    return true;
  }

  @Override
  public void onFileAdd(File file) {
    owner.evictCache();
  }

  @Override
  public void onFileRemove(File file) {
    owner.evictCache();
    if (owner.dir.equals(file)) {
      // monitored dir deleted
      owner.listening = false;
    }
  }

  @Override
  public void onFileDirty(File file) {
    owner.evictCache();
    // A null file counts as a possible change to the root; listening is cleared only if the
    // directory really no longer exists.
    if ((file == null || owner.dir.equals(file)) && !owner.dir.exists()) {
      // monitored dir deleted
      owner.listening = false;
    }
  }

  @Override
  public void onFailure() {
    owner.watcherFailed = true;
    DirectoryRebelSource.log.info("Native watcher failure for '{}' disable cache.", owner.dir);
    owner.evictCache();
  }
}
