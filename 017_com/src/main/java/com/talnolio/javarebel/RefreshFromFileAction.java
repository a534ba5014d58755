/*
 * Reloads a FileStore's cache from its open file, but only when the file's modified time is later
 * than the time recorded at the last load or commit.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.PrivilegedAction;

class RefreshFromFileAction
    implements PrivilegedAction {
  final FileStore store;
  
  RefreshFromFileAction(FileStore p_store) {
    this.store = p_store;
  }
  
  
  public Void refreshIfModified() {
    PerfTimer stopWatch = PerfTimer.createStopWatch("Filestore-update");
    try {
      // For example, a recorded time of 5000 and a file time of 6000 trigger a reload; equal times
      // keep the cache, which is the case right after this process commits.
      if (FileStore.getFile(this.store).lastModified() > FileStore.getLastModified(this.store)) {
        try {
          // The file was just opened, so the read starts at position 0, and the new map replaces
          // the cache object rather than filling it.
          byte[] b = new byte[(int) FileStore.getRaf(this.store).length()];
          FileStore.getRaf(this.store).read(b);
          FileStore.setCache(this.store, FileStore.deserializeWith(this.store, b));
          FileStore.setLastModified(this.store, FileStore.getFile(this.store).lastModified());
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
    return null;
  }

  @Override
  public Object run() {
    return this.refreshIfModified();
  }  
}
