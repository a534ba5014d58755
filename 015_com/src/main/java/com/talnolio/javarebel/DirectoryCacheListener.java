package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class DirectoryCacheListener extends FileEventAdapter {

  final DirectoryCache cache;

  DirectoryCacheListener(DirectoryCache cache) {
    this.cache = cache;
  }

  @Override
  public boolean isRecursive() {
    return true;
  }

  @Override
  public void onFileAdd(File file) {
    // Any change below the directory drops the whole index rather than one entry.
    cache.evict();
  }

  @Override
  public void onFileRemove(File file) {
    cache.evict();
    // If it was me being removed then just remove me
    if (cache.dir.equals(file)) {
      cache.watching.set(false);
    }
  }

  @Override
  public void onFileDirty(File file) {
    cache.evict();
    // A null file is treated as a change to the watched directory itself.
    if (file == null || cache.dir.equals(file)) {
      if (!cache.dir.exists()) {
        // If I still does not exist then I must make sure that on
        // next call we try to listen for me again
        cache.watching.set(false);
      }
    }
  }

  @Override
  public void onFailure() {
    // broken stops further watching attempts. After that, getFileIndex keeps an index only when
    // indexing and the resource cache are configured.
    cache.broken = true;
    DirectoryCache.LOG.debug("Native watcher failure for '{}' disable cache.", cache.dir);
    cache.evict();
  }

}
