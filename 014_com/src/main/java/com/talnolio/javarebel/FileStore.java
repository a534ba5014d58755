/*
 * Keeps a string-to-bytes map in a file shared across threads and processes, with a cached copy in
 * memory. Each of get, put and runTransaction holds the instance monitor. It then opens and locks
 * the file (LockAction) and reloads the cache if the file changed since the last read
 * (ReloadAction). After working on the map, put and runTransaction write it back (CommitAction),
 * and the file is closed at the end. The actions share the raf, entries and lastLoaded fields, so
 * they must run in that order inside one locked span.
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

  final File file;

  /**
   * Replaced as a whole by ReloadAction; a null value marks a removed key until the next commit
   * drops it.
   */
  volatile Map<String, byte[]> entries = new HashMap<String, byte[]>();

  /**
   * Modification time of the file when entries last matched it; 0 forces a reload on the first
   * operation.
   */
  volatile long lastLoaded = 0;
  /**
   * Open only between lockFile and closeFile of one operation, and null after closeFile.
   */
  volatile RandomAccessFile raf;

  public FileStore(File file) {
    this.file = file;
  }

  public synchronized byte[] get(String key) {
    PerfTimer timer = PerfTimer.createStopWatch("Filestore-get");
    try {
      lockFile();
      reloadIfModified();
      return entries.get(key);
    } finally {
      closeFile();
      if (timer != null) {
        timer.stop();
      }
    }
  }

  public synchronized void put(String key, byte[] value) {
    PerfTimer timer = PerfTimer.createStopWatch("Filestore-put");
    try {
      lockFile();
      reloadIfModified();
      entries.put(key, value);
      commitToDisk();
    } finally {
      closeFile();
      if (timer != null) {
        timer.stop();
      }
    }
  }

  public void remove(String key) {
    // serialize skips null values, so after the commit the key is gone from the file.
    put(key, null);
  }

  public void clear() {
    runTransaction(new ClearTransformer(this));
  }

  public synchronized void runTransaction(ByteMapTransformer transformer) {
    PerfTimer timer = PerfTimer.createStopWatch("Filestore-runTransaction");
    try {
      lockFile();
      reloadIfModified();
      transformer.transform(entries);
      commitToDisk();
    } finally {
      closeFile();
      if (timer != null) {
        timer.stop();
      }
    }
  }

  private void lockFile() {
    AccessController.doPrivileged(new LockAction(this));
  }

  private void closeFile() {
    // Closing the file also closes its channel, which releases the lock taken by LockAction.
    if (raf != null) {
      try {
        raf.close();
        raf = null;
      } catch (IOException e) {
      }
    }
  }

  private void reloadIfModified() {
    AccessController.doPrivileged(new ReloadAction(this));
  }

  private void commitToDisk() {
    AccessController.doPrivileged(new CommitAction(this));
  }

  /**
   * Each non-null entry becomes a 4-byte big-endian key length, the UTF-8 key, a 4-byte value
   * length and then the value, and the whole run is deflated. For example, key "a" with value {1,
   * 2} gives 00 00 00 01 61 00 00 00 02 01 02 before compression.
   */
  static byte[] serialize(Map<String, byte[]> entries) throws IOException {
    ByteBuffer lenBuffer = ByteBuffer.allocate(4);

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      byte[] key = entry.getKey().getBytes(ENCODING);
      // clear resets the position, so putInt writes at index 0 and array() then holds exactly that
      // length.
      lenBuffer.clear();
      lenBuffer.putInt(key.length);
      buf.write(lenBuffer.array());
      buf.write(key);
      byte[] value = entry.getValue();
      lenBuffer.clear();
      lenBuffer.putInt(value.length);
      buf.write(lenBuffer.array());
      buf.write(value);
    }

    // A map with no non-null values is stored as a zero-length file, and both deserialize and
    // LockAction read that as empty.
    if (buf.size() == 0) {
      return new byte[] {};
    }

    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(deflated);
    dos.write(buf.toByteArray());
    dos.close();

    return deflated.toByteArray();
  }

  Map<String, byte[]> deserialize(byte[] compressed) {
    Map<String, byte[]> result = new HashMap<String, byte[]>();
    if (compressed.length == 0) {
      return result;
    }
    try {
      InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(compressed));
      ByteArrayOutputStream bite = new ByteArrayOutputStream();
      FileUtil.copyStream(iis, bite);
      ByteBuffer buf = ByteBuffer.wrap(bite.toByteArray());

      // Reads length-prefixed key and value pairs until the inflated bytes run out, reversing
      // serialize.
      while (buf.hasRemaining()) {
        byte[] key = new byte[buf.getInt()];
        buf.get(key);
        byte[] data = new byte[buf.getInt()];
        buf.get(data);
        result.put(new String(key, ENCODING), data);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      // On a read failure the file is cut to zero length, and the pairs decoded before the failure
      // are returned.
      LoggerFactory.getInstance().error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e2) {
      }
    }
    return result;
  }

}
