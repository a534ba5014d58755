/*
 * Listens for changes under a DirectoryCache's directory. Every add, remove or dirty event evicts
 * the cached set. Events showing that the directory itself is gone clear the listening flag, so
 * the next getSubdirs call registers again. A watcher failure disables the cache.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class DirectoryCacheListener extends FileEventAdapter {

  final DirectoryCache directoryCache;

  DirectoryCacheListener(DirectoryCache directoryCache) {
    this.directoryCache = directoryCache;
  }

  public boolean isRecursive() {
    return true;
  }

  public void onFileAdd(File file) {
    directoryCache.evict();
  }

  public void onFileRemove(File file) {
    directoryCache.evict();
    if (directoryCache.getDir().equals(file)){
      directoryCache.setListening(false);
    }
  }

  public void onFileDirty(File file) {
    directoryCache.evict();
    if ((file == null || directoryCache.getDir().equals(file)) && !directoryCache.getDir().exists()){
      directoryCache.setListening(false);
    }
  }

  public void onFailure() {
    directoryCache.setDisabled(true);
    DirectoryCache.getLog().info("Native watcher failure for '{}' disable cache.", new Object[] { directoryCache.getDir() });
    directoryCache.evict();
  }
}
