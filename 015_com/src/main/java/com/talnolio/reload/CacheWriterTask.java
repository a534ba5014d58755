/*
 * Runs the cache writer loop: it takes each queued key and writes it, blocking while the queue is
 * empty.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CacheKey;

class CacheWriterTask implements Runnable {

  final ClassCacheManager owner;

  CacheWriterTask(ClassCacheManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    try {
      while (true)
        owner.writeEntry(owner.writeQueue.take());
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }
}
