/*
 * Keeps a map of string keys to byte arrays in one file, shared by threads through synchronized
 * methods and by processes through an exclusive file lock. Each write calls lock, update, a change
 * to data, commit and unlock, in that order. update reloads only when the file's modification time
 * is later than lastRead, so data acts as a cache. Null values mark removed keys and are dropped
 * when the map is written.
 */
package org.zeroturnaround.javarebel.preferences;

import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

class FileStore {

  static final String STORE_ENCODING = "UTF-8";  

  private final File file;

  /**
   * Null-valued entries stay here until the next reload but are never written.
   */
  private Map data = new HashMap();

  private long lastRead = 0;

  /**
   * Open only between lock and unlock, and null otherwise, so unlock does nothing when no lock was
   * taken.
   */
  private RandomAccessFile raf;

  public FileStore(File file) {
    this.file = file;
  }

  public synchronized byte[] get(String key) {
    try {
      // This check runs without the file lock; if the time has not advanced, the cached value is
      // returned and unlock finds raf null.
      if (needsUpdate()) {
        lock();
        update();
      }
      return (byte[])data.get(key);
    } finally {
      unlock();
    }
  }

  private boolean needsUpdate() {
    return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return Boolean.valueOf(file.lastModified() > lastRead);
      }
    })).booleanValue();
  }

  public synchronized void put(String key, byte[] value) {
    try {
      lock();
      update();
      data.put(key, value);
      commit();
    } finally {
      unlock();
    }
  }

  public void remove(String key) {
    put(key, null);
  }

  public void clear() {
    runTransaction(new PreferencesOperation() {
      public void execute(Map data) {
        Set keys = data.keySet();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
          // Replacing the values of existing keys is not a structural change, so put inside the
          // keySet loop does not fail; commit then writes an empty file.
          data.put(i.next(), null);
        }
      }
    });
  }
  
  public synchronized void runTransaction(PreferencesOperation operation) {
    try {
      lock();
      update();
      operation.execute(data);
      commit();
    } catch (RuntimeException e) {
      // FileChannel.lock throws this when the waiting thread is interrupted; lock wraps it, so the
      // transaction is logged and dropped.
      if (e.getCause() instanceof FileLockInterruptionException) {
        LoggerFactory.getLogger("Filestore").info("Transaction failed: " + e.getMessage(), e.getCause());
      } else throw e;
    } finally {
      unlock();
    }
  }

  private void lock() {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
          }
          raf = new RandomAccessFile(file, "rw");
          // OverlappingFileLockException means this JVM already holds a lock on the file through
          // another channel, so the thread yields and retries.
          for (;;) {
            try {
              raf.getChannel().lock();
              break;
            } catch (OverlappingFileLockException e) {
              Thread.yield();
            }
          }
    
          // an empty file holds no entries
          if (raf.length() == 0) {
            // This is needed because update reloads only on a newer modification time, and a file
            // truncated since then would otherwise leave stale entries.
            data.clear();
          }
          return null;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  private void unlock() {
    if (raf != null) {
      try {
        raf.close();
        raf = null;
      } catch (IOException e) {
      }
    }
  }

  private void update() {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        if (file.lastModified() > lastRead) {
          try {
            byte[] bytes = new byte[(int)raf.length()];
            raf.read(bytes);
            data = unmarshal(bytes);
            lastRead = file.lastModified();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        return null;
      }
    });
  }

  private void commit() {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          byte[] bytes = marshal(data);
          raf.setLength(bytes.length);
          raf.seek(0);
          raf.write(bytes);
          // Pushes the time at least one second past both the current time and lastRead, for
          // example 5000 and 5000 give 6000, so other stores see the file as newer than their last
          // read.
          file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000);
          lastRead = file.lastModified();
          return null;
        } catch (IOException e) {
          // The cached map no longer matches the file, so force a reload.
          lastRead = 0;
          throw new RuntimeException(e);
        }
      }
    });
  }

  private static byte[] marshal(Map data)
    throws IOException
  {
    // Length prefixes are 4-byte big-endian ints: key "ab" with value {7} becomes 00 00 00 02 61
    // 62 00 00 00 01 07 before deflating.
    ByteBuffer buf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    for (Iterator i = data.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry)i.next();

      if (entry.getValue() == null)
        continue;

      byte[] bytes = ((String)entry.getKey()).getBytes(STORE_ENCODING);
      buf.clear();
      buf.putInt(bytes.length);
      bout.write(buf.array());
      bout.write(bytes);

      bytes = (byte[])entry.getValue();
      buf.clear();
      buf.putInt(bytes.length);
      bout.write(buf.array());
      bout.write(bytes);
    }

    // An empty map gives a zero-length file, which matches unmarshal's early return and the check
    // in lock.
    if (bout.size() == 0)
      return new byte[0];

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(baos);
    dos.write(bout.toByteArray());
    dos.close();

    return baos.toByteArray();
  }

  private Map unmarshal(byte[] compressedBytes) {
    Map result = new HashMap();
    if (compressedBytes.length == 0)
      return result;

    try {
      InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(compressedBytes));
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      copy(inflater, bout);
      
      ByteBuffer buf = ByteBuffer.wrap(bout.toByteArray());
      while (buf.hasRemaining()) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes); 
        String key = new String(bytes, STORE_ENCODING);

        bytes = new byte[buf.getInt()];
        buf.get(bytes);

        result.put(key, bytes);
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      // Only inflating can throw IOException here, so result is still empty; truncating makes
      // later reads see no entries.
      LoggerFactory.getLogger("Filestore").error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e1) {
      }
    }
    return result;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[4096];
    int len;
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
  }
}
