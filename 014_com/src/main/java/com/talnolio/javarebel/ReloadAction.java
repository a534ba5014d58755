/*
 * Refreshes the store's in-memory map from the locked file when the file's modification time is
 * newer than the last load.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.PrivilegedAction;

class ReloadAction implements PrivilegedAction {

  final FileStore store;

  ReloadAction(FileStore store) {
    this.store = store;
  }

  public Void run() {
    PerfTimer timer = PerfTimer.createStopWatch("Filestore-update");
    try {
      if (store.file.lastModified() > store.lastLoaded) {
        try {
          // Reads the whole file from the start; LockAction just opened raf, so its position is 0.
          byte[] buf = new byte[(int) store.raf.length()];
          store.raf.read(buf);
          store.entries = store.deserialize(buf);
          // Recording this time means an unchanged file is not parsed again.
          store.lastLoaded = store.file.lastModified();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
      return null;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

}
