/*
 * Stores transformed class bytes in a temporary file named trans.tmp, appending each array at a
 * running offset and returning its position in entries as an index. A bounded in-memory map keyed
 * by that index answers get before the file is read. The static initializer opens the channel
 * through a privileged action. Once the channel is null, put returns -1 and get returns null.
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

import org.zeroturnaround.javarebel.TempIntegrationFactory;

class ClassCache {
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  // file based cache of transformed class bytes
  private static int offset = 0;
  /**
   * Position i holds the entry of the i-th successful put, so the returned index selects it.
   */
  private static List entries = new ArrayList();
  private static Object lock = new Object();
  private static FileChannel channel;
  private static final Map cache = Collections.synchronizedMap(new BoundedMap(10));

  static {
    AccessController.doPrivileged(new ClassCacheInitAction());
  }

  private static void createCacheFile() {
    try {
      File cacheFile = new File(TempIntegrationFactory.getInstance().getRunTemp(), "trans.tmp");
      RandomAccessFile raf = new RandomAccessFile(cacheFile, "rw");
      channel = raf.getChannel();
      // Offsets restart at zero, so any bytes already in the file are discarded.
      channel.truncate(0);
      registerCleaner(cacheFile, raf);
    } catch (Throwable e) {
      // The failure is only logged; if it happens before the channel is assigned, put and get stay
      // disabled.
      log.errorEcho("Failed to create class cache", e);
    }
  }

  private static void registerCleaner(final File f, final RandomAccessFile raf) {
    TempIntegrationFactory.getInstance().addCleaner(new CacheFileCloser(raf));
  }

  public static int put(byte[] b) {
    if (channel == null) {
      return -1;
    }

    PerfTimer performanceStopWatch = PerfTimer.createStopWatch("tcc#put");
    try {
      int index = -1;
      CacheEntry2 entry;
      // Reserving the region, assigning the index and appending happen together under lock; e.g.
      // at offset 100 a 40-byte array gets entry (100, 40) and offset becomes 140.
      synchronized (lock) {
        int len = b.length;
        int off = offset;
        offset += len;
        entry = new CacheEntry2(off, len);
        index = entries.size();
        entries.add(entry);
        cache.put(Integer.valueOf(index), b);
      }

      // The write runs outside the lock at its reserved position; a failed write is logged and the
      // index is still returned.
      try {
        FileChannel fc = channel;
        fc.write(ByteBuffer.wrap(b), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
      }
      return index;
    } finally {
      if (performanceStopWatch != null) {
        performanceStopWatch.stop();
      }
    }
  }

  public static byte[] get(int index) {
    // -1 is what put returns when no channel exists.
    if (channel == null || index == -1) {
      return null;
    }
    PerfTimer performanceStopWatch = PerfTimer.createStopWatch("tcc#get");
    try {
      byte[] cached = (byte[])cache.get(Integer.valueOf(index));
      if (cached != null) {
        return cached;
      }

      CacheEntry2 entry;
      synchronized (lock) {
        entry = (CacheEntry2)entries.get(index);
      }

      // On a map miss, reads entry.length bytes starting at entry.offset into a new array; an I/O
      // error yields null.
      byte[] out = new byte[entry.length];
      try {
        FileChannel fc = channel;
        fc.read(ByteBuffer.wrap(out), entry.offset);
      } catch (IOException e) {
        log.error(null, e);
        return null;
      }

      return out;
    } finally {
      if (performanceStopWatch != null) {
        performanceStopWatch.stop();
      }
    }
  }

  static void initCache() {
    createCacheFile();
  }

  static FileChannel getChannel() {
    return channel;
  }

  static FileChannel setChannel(FileChannel fileChannel) {
    channel = fileChannel;
    return channel;
  }
}
