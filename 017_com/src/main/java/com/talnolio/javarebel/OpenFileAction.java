/*
 * Opens a FileStore's file for reading and writing and takes an exclusive lock on it, first
 * creating the file and its parent directories when missing. FileStore runs it before every
 * refresh and commit.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.security.PrivilegedAction;

class OpenFileAction
    implements PrivilegedAction {
  final FileStore store;
  
  OpenFileAction(FileStore p_store) {
    this.store = p_store;
  }
  
  public Void openAndLock() {
    try {
      if (!FileStore.getFile(this.store).exists()) {
        FileStore.getFile(this.store).getParentFile().mkdirs();
        FileStore.getFile(this.store).createNewFile();
      }
      FileStore.setRaf(this.store, new RandomAccessFile(FileStore.getFile(this.store), "rw"));
      while (true) {
        try {
          // lock() blocks while another process holds the lock; OverlappingFileLockException means
          // this JVM already holds an overlapping lock, so the thread yields and tries again.
          FileStore.getRaf(this.store).getChannel().lock();
        } catch (OverlappingFileLockException e) {
          Thread.yield();
          continue;
        }
        // An empty file, as left by clear() or a failed read, means an empty store, so stale
        // cached entries are dropped.
        if (FileStore.getRaf(this.store).length() == 0) {
          FileStore.getCache(this.store).clear();
        }
        break;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return null;
  }

  @Override
  public Object run() {
    return this.openAndLock();
  }  
}
