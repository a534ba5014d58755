package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Daemon thread, so it never keeps the JVM alive. Keys still queued at exit are not written.
 */
class CacheWriterThread extends Thread {
  final ClassCache2 cache;

  CacheWriterThread(ClassCache2 cc, String name) {
    super(name);
    this.cache = cc;
    this.setDaemon(true);
  }

  @Override
  public void run() {
    while (true) {
      try {
        // Take the next key whose bytes are to be written
        String key = cache.pendingWrites.take();
        // Same key lock as store, so the bytes cannot be replaced between remove and write.
        NamedLock lock = ClassCache2.lockFor(key);

        PerfTimer timer = PerfTimer.createStopWatch("cdc#writeBytes");
        try {

          // Read and remove it's corresponding bytes from map
          byte[] bytesToWrite = cache.pendingBytes.remove(key);

          // Null when an earlier dequeue of a duplicate key already wrote the latest bytes.
          if (bytesToWrite != null) {
            cache.writeBytes(key, bytesToWrite);
          }

        } catch (IOException e) {
          ClassCache2.log.error(e);
        } finally {
          if (timer != null) timer.stop();
          lock.unlock();
        }

      } catch (InterruptedException e) {
        // ignore
      }
    }
  }
}
