/*
 * Keeps a map from strings to bytes in memory and persists it as one Deflate-compressed file
 * guarded by a file lock. Each public operation is synchronized and follows the same sequence.
 * OpenFileAction opens and locks the file, and RefreshFromFileAction reloads the cache only when
 * the file's modified time is newer than the recorded one. The operation then reads or changes the
 * cache, CommitToFileAction writes the whole map back after a change, and closeFile releases the
 * lock. The privileged actions reach the private state through the static accessors at the end of
 * the class.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.zeroturnaround.javarebel.LoggerFactory;

public class FileStore {
  public static final String ENCODING = "UTF-8";

  private final File file;
  private volatile                       Map    cache        = new HashMap();
  /**
   * Zero before the first read, so the first refresh loads any existing file whose modified time
   * is positive.
   */
  private volatile                       long   lastModified = 0;
  /**
   * Non-null only between openFile and closeFile; the refresh and commit actions and deserialize's
   * truncation use it, so they must run inside that window.
   */
  private volatile                       RandomAccessFile raf;
  
  public FileStore(File file) {
    this.file = file;
  }

  public synchronized byte[] get(String key) {
    PerfTimer stopWatch = PerfTimer
        .createStopWatch("Filestore-get");
    try {
      openFile();
      refreshFromFile();
      // get never commits, so the file's content and modified time stay as they were.
      return (byte[]) cache.get(key);
    } finally {
      closeFile();
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  public synchronized void put(String key, byte[] value) {
    PerfTimer stopWatch = PerfTimer
        .createStopWatch("Filestore-put");
    try {
      openFile();
      refreshFromFile();
      cache.put(key, value);
      commitToFile();
    } finally {
      closeFile();
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  public void remove(String key) {
    // The null value stays in the cache, but serialize skips it, so after the commit the key is
    // gone from the file and get returns null for it.
    put(key, null);
  }

  public void clear() {
    runTransaction(new ClearEntriesTransaction(this));
  }

  public synchronized void runTransaction(AbstractDumper transaction) {
    PerfTimer stopWatch = PerfTimer
        .createStopWatch("Filestore-runTransaction");
    try {
      openFile();
      refreshFromFile();
      
      // The transaction changes the cache in place, after the refresh so it sees the latest file
      // data, and before the commit that writes it out.
      transaction.apply(cache);
      commitToFile();
    } finally {
      closeFile();
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  private void openFile() {
    AccessController.doPrivileged(new OpenFileAction(this));
  }

  private void closeFile() {
    if (raf != null) {
      try {
        // Closing the file also closes its channel, which releases the lock taken in
        // OpenFileAction.
        raf.close();
        raf = null;
      } catch (IOException e) {
      }
    }
  }

  private void refreshFromFile() {
    AccessController.doPrivileged(new RefreshFromFileAction(this));
  }

  private void commitToFile() {
    AccessController.doPrivileged(new CommitToFileAction(this));
  }

  /**
   * Each entry becomes a 4-byte big-endian length, the UTF-8 key, another 4-byte length and the
   * value bytes. For example, key "ab" with value {9} gives 0,0,0,2, the two key bytes, then
   * 0,0,0,1 and 9. Entry order follows the map's iteration.
   */
  private static byte[] serialize(Map props) throws IOException {
    ByteBuffer longBuffer = ByteBuffer.allocate(4);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (java.util.Iterator i = props.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      if (e.getValue() == null) {
        continue; // removed entry
      }

      byte[] bytes = ((String) e.getKey()).getBytes("UTF-8");
      longBuffer.clear();
      longBuffer.putInt(bytes.length);
      out.write(longBuffer.array());
      out.write(bytes);

      bytes = (byte[]) e.getValue();
      longBuffer.clear();
      longBuffer.putInt(bytes.length);
      out.write(longBuffer.array());
      out.write(bytes);
    }
    // With no stored entries the result is an empty, uncompressed array; clear() produces this,
    // and deserialize reads it back as an empty map.
    if (out.size() == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream def = new DeflaterOutputStream(compressed);
    def.write(out.toByteArray());
    def.close();
    return compressed.toByteArray();
  }

  private Map deserialize(byte[] bytes) {
    Map ret = new HashMap();
    if (bytes.length == 0) {
      return ret;
    }

    try {
      InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(
          bytes));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      RebelFileUtil.transferStream(in, out);

      ByteBuffer longBuffer;
      byte[] value;
      byte[] packed = out.toByteArray();

      longBuffer = ByteBuffer.wrap(packed);
      // Pairs are read until the inflated bytes run out, reversing serialize's layout of length,
      // key, length and value.
      while (longBuffer.hasRemaining()) {
        value = new byte[longBuffer.getInt()];
        longBuffer.get(value);
        byte[] k = value;

        value = new byte[longBuffer.getInt()];
        longBuffer.get(value);
        byte[] v = value;

        ret.put(new String(k, "UTF-8"), v);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      // Inflating finishes before any pair is parsed, so an IOException returns an empty map. The
      // file is also cut to zero length, which the next OpenFileAction treats as an empty store.
      LoggerFactory.getInstance().error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e1) {
      }
    }
    return ret;
  }

  static File getFile(FileStore store) {
    return store.file;
  }

  static RandomAccessFile setRaf(FileStore store, RandomAccessFile raf) {
    store.raf = raf;
    return raf;
  }

  static RandomAccessFile getRaf(FileStore store) {
    return store.raf;
  }

  static Map getCache(FileStore store) {
    return store.cache;
  }

  static long getLastModified(FileStore store) {
    return store.lastModified;
  }

  static Map setCache(FileStore store, Map cache) {
    store.cache = cache;
    return cache;
  }

  static Map deserializeWith(FileStore store, byte[] bytes) {
    return store.deserialize(bytes);
  }

  static long setLastModified(FileStore store, long lastModified) {
    store.lastModified = lastModified;
    return lastModified;
  }

  static byte[] serializeToBytes(Map props) throws IOException {
    return serialize(props);
  }
}
