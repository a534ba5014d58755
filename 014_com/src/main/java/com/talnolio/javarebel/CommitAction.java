/*
 * Writes the serialized entries over the locked store file and records the file's new modification
 * time, so this store's next reload check skips its own write.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.PrivilegedAction;

class CommitAction implements PrivilegedAction {

  final FileStore store;

  CommitAction(FileStore store) {
    this.store = store;
  }

  public Void run() {
    PerfTimer timer = PerfTimer.createStopWatch("Filestore-commit");
    try {
      byte[] data = FileStore.serialize(store.entries);
      store.raf.setLength(data.length);
      store.raf.seek(0);
      store.raf.write(data);
      // Moving the timestamp one second forward lets other instances see the file as newer than
      // their last load, even when the write falls in the same timestamp tick.
      store.file.setLastModified(store.file.lastModified() + 1000);
      store.lastLoaded = store.file.lastModified();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
    return null;
  }

}
