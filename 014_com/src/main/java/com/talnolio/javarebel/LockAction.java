/*
 * Opens the store file for reading and writing, creating it and its parent directories when
 * missing, and waits until it holds an exclusive lock on the whole file.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.security.PrivilegedAction;

class LockAction implements PrivilegedAction {

  final FileStore store;

  LockAction(FileStore store) {
    this.store = store;
  }

  public Void run() {
    try {
      if (!store.file.exists()) {
        store.file.getParentFile().mkdirs();
        store.file.createNewFile();
      }
      store.raf = new RandomAccessFile(store.file, "rw");
      while (true) {
        try {
          // lock() blocks while another process holds the lock; OverlappingFileLockException means
          // this JVM already holds it, so the loop yields and retries.
          store.raf.getChannel().lock();
          break;
        } catch (OverlappingFileLockException e) {
          Thread.yield();
        }
      }
      if (store.raf.length() == 0) {
        // An empty file holds no entries, so the cache is dropped even when the timestamp check
        // would skip a reload.
        store.entries.clear();
      }
      return null;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
