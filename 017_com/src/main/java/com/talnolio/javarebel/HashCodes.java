/*
 * Stores byte arrays in an append-only temp file and returns each array's list index as its
 * handle. put reserves the next offset under the lock, records a CacheEntry, keeps the array in a
 * small synchronized map, and then writes outside the lock. get serves the array from that map or
 * reads its range back from the file. The file is created in the static initializer through
 * InitAction and is closed by CacheFileCleaner.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.TempIntegration;
import org.zeroturnaround.javarebel.TempIntegrationFactory;

class HashCodes {

  private static final RebelLogger log = RebelLogger.getInstance("Core");
  /**
   * Next free offset in the file; each put adds its length and the value never shrinks.
   */
  private static int nextOffset = 0;
  /**
   * One CacheEntry per handle, where a handle is the entry's index here.
   */
  private static List entries = new ArrayList();
  private static Object lock = new Object();
  private static FileChannel channel;
  private static final Map cache;

  static {
    // Synchronized because get reads it without holding the lock.
    cache = Collections.synchronizedMap(new LruMap(10));
    // pre-init
    AccessController.doPrivileged(new InitAction());
  }

  private static void createCacheFile() {
    try {
      File file = new File(TempIntegrationFactory.getInstance().getRunTemp(), "cpool.tmp");
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      channel = raf.getChannel();
      // Empties any leftover content, so offsets start at zero again.
      channel.truncate(0);
      registerCleaner(file, raf);
    } catch (Throwable t) {
      // Failures are logged, not thrown; if no channel was obtained, channel stays null and put
      // and get return their failure values.
      log.errorEcho("Failed to create constant pool cache: ", t);
    }
  }

  private static void registerCleaner(File file, RandomAccessFile raf) {
    // close the cache file when the temp integration cleans up
    TempIntegration tif = TempIntegrationFactory.getInstance();
    tif.addCleaner(new CacheFileCleaner(raf));
  }

  public static int put(byte[] bytes) {
    if (channel == null) {
      return -1;
    }

    PerfTimer timer = PerfTimer.createStopWatch("cpc#put");

    try {
      int ix = -1;
      final CacheEntry entry;
      synchronized (lock) {
        int length = bytes.length;
        // Example: puts of 10 and then 4 bytes get offsets 0 and 10 and handles 0 and 1.
        int offset = nextOffset;
        nextOffset += length;
        entry = new CacheEntry(offset, length);
        ix = entries.size();
        entries.add(entry);

        cache.put(Integer.valueOf(ix), bytes);
      }

      try {
        // Written after the lock is released; the offsets reserved above keep concurrent writes
        // from overlapping.
        channel.write(ByteBuffer.wrap(bytes), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
        return -1;
      }
      return ix;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  public static byte[] get(int ix) {
    // -1 is the handle that put returns on failure.
    if (channel == null || ix == -1)
      return null;

    PerfTimer timer = PerfTimer.createStopWatch("cpc#get");

    try {
      byte[] bytes = (byte[])cache.get(Integer.valueOf(ix));
      if (bytes != null) {
        return bytes;
      }

      final CacheEntry entry;
      synchronized (lock) {
        entry = (CacheEntry)entries.get(ix);
      }

      bytes = new byte[entry.length];
      try {
        channel.read(ByteBuffer.wrap(bytes), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
        return null;
      }

      return bytes;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  static void init() {
    createCacheFile();
  }

  static FileChannel getChannel() {
    return channel;
  }

  static FileChannel setChannel(FileChannel channel) {
    HashCodes.channel = channel;
    return channel;
  }
}
