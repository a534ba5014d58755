/*
 * Cleanup task that closes the class cache's file channel, clears it so ClassCache.put and get
 * return early, and then closes the backing file; I/O errors are ignored.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.RandomAccessFile;

final class CacheFileCloser implements Runnable {

  final RandomAccessFile file;

  CacheFileCloser(RandomAccessFile file) {
    this.file = file;
  }

  public void run() {
    try {
      ClassCache.getChannel().close();
      ClassCache.setChannel(null);
      file.close();
    } catch (IOException e) {
      // no logging, no errors, nothing
    }
  }
}
