/*
 * Cleanup task that closes the shared cache channel, clears it in HashCodes and then closes the
 * file; IO errors are ignored.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.RandomAccessFile;

final class CacheFileCleaner implements Runnable {

  final RandomAccessFile file;

  CacheFileCleaner(RandomAccessFile file) {
    this.file = file;
  }

  public void run() {
    try {
      HashCodes.getChannel().close();
      HashCodes.setChannel(null);
      file.close();
    } catch (IOException e) {
      // ignore
    }
  }
}
