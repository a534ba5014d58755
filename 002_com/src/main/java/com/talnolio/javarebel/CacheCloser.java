/*
 * Runnable that closes the store's channel and then the given RandomAccessFile; an IOException
 * from either ends the run silently.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.RandomAccessFile;

class CacheCloser implements Runnable {

  final RandomAccessFile file;
  final PersistentByteStore cache;
  CacheCloser(PersistentByteStore cache, RandomAccessFile file) {
    this.cache = cache;
    this.file = file;
  }
  @Override
  public void run() {
    try {
      cache.channel.close();
      file.close();
    } catch (IOException e) {
      // ignore
    }
  }
}
