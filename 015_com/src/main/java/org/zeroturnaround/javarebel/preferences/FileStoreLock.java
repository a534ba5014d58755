/*
 * Opens the backing file for read-write, creating it and its parent directories if needed, and
 * takes an exclusive lock on its channel. The open RandomAccessFile goes into the store, where
 * later commit and update actions reuse it. An empty file clears the cached data.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.OverlappingFileLockException;
import java.security.PrivilegedAction;

class FileStoreLock implements PrivilegedAction<Void> {

    final FileStore store;

    FileStoreLock(FileStore store) {
        this.store = store;
    }

    @Override
    public Void run() {

        try {
            if (!store.file.exists()) {
                store.file.getParentFile().mkdirs();
                store.file.createNewFile();
            }
            store.raf = new RandomAccessFile(store.file, "rw");
            // lock() blocks while another process holds the lock, but throws
            // OverlappingFileLockException if this JVM already holds it, so this loop yields and
            // retries until that lock is released.
            while (true) {
                try {
                    store.raf.getChannel().lock();
                    break;
                } catch (OverlappingFileLockException e) {
                    Thread.yield();
                }
            }

            // A zero-length file holds no stored entries, so any previously cached data is
            // dropped.
            if (store.raf.length() == 0) {
                store.data.clear();
            }

            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
