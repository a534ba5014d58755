/*
 * Persists a map of string keys to byte arrays in one compressed file, shared between threads and
 * processes. All access goes through the private runTransaction, which takes an OS lock on a
 * sibling ".lock" file and reloads the file through update only when its modification time is
 * newer than lastRead. It then lets a callback change the cached map, and if the callback returns
 * true, commit writes the map back. Commit first renames the old file to a ".old" backup, so a
 * write cut short can be rolled back by the next update. RetryFS repeats each file operation a few
 * times before giving up.
 */
package org.zeroturnaround.javarebel.preferences;

import com.talnolio.javarebel.uH;
import com.talnolio.javarebel.up;
import com.talnolio.javarebel.xK;
import com.talnolio.javarebel.yp;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.zeroturnaround.javarebel.preferences.util.FileLockInfo;

class FileStore {

  /**
   * Only the exact string "true" in this system property switches on the slow-lock warning and the
   * other lock-info implementation.
   */
  private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  private final File file;
  private final File lockFile;
  private final File backupFile;
  private final RetryFS withRetry = new RetryFS();

  // access exclusively from runTransaction
  private Map data = new HashMap();

  // for optimizing redundant reads
  // access exclusively from runTransaction
  private long lastRead = 0L;

  static {
    // Forces these classes to load and initialise here, when FileStore itself is initialised,
    // instead of during the first locked transaction.
    ensureClassInitialized();
    Lock.ensureClassInitialized();
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  public FileStore(File file) {
    this.file = file.getAbsoluteFile();
    // The lock and backup files sit next to the store file, named by appending ".lock" and ".old"
    // to its absolute path.
    lockFile = new File(file.getAbsolutePath() + ".lock");
    backupFile = new File(file.getAbsolutePath() + ".old");
  }

  public Map read() throws FileStoreException {
    final HashMap ret = new HashMap();
    // Copies the cached map and returns false, so a read never triggers a commit.
    runTransaction(new FileTransaction() {

      public boolean execute(Map data) {
        ret.putAll(data);
        return false;
      }
    });
    return ret;
  }

  public void clear() throws FileStoreException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map data) {
        data.clear();
        return true;
      }
    });
  }

  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map data) {
        // The result of apply is copied before data is cleared because apply may return the same
        // map instance, and clearing it first would wipe the result too.
        Map newData = new HashMap(transaction.apply(data));
        data.clear();
        data.putAll(newData);
        return true;
      }
    });
  }

  /**
   * Executes the given closure under the file lock
   */
  private synchronized void runTransaction(final FileTransaction op) {
    // The synchronized method serialises threads of this JVM on this instance, and the file lock
    // serialises separate processes; doPrivileged runs the file access with this code's own
    // permissions.
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        try {
          writeTraceInfo();
          // The lock is taken before update so that the reload, the callback and the commit all
          // see one consistent file.
          Lock lock = new Lock(lockFile);
          long start = System.currentTimeMillis();
          try {
            update();
            if (op.execute(data)) {
              try {
                commit();
              } catch (Exception e) {
                // The cached map no longer matches the file, so force a reload.
                lastRead = 0L;
                throw e;
              }
            }
          } finally {
            // The lock is released on every path, including a failed commit or an aborted
            // transaction.
            lock.close();
            long diff = System.currentTimeMillis() - start;
            if (TEST_MODE && diff > 3000) {
              new Throwable("FileStore locked for " + diff + "ms").printStackTrace();
            }
          }
        } catch (PreferencesTransaction.TransactionAbortedException e) {
          // An aborted transaction passes through unchanged, and any other failure is wrapped in
          // FileStoreException.
          throw e;
        } catch (Exception e) {
          throw new FileStoreException(e);
        }
        return null;
      }
    });
  }

  private void update() throws Exception {
    // A leftover backup means an earlier commit stopped after renaming the old file away, so the
    // possibly partial file is dropped and the backup becomes the file again.
    if (backupFile.exists()) {
      if (file.exists() && !withRetry.delete(file)) {
        throw new IOException("failed to delete stale " + file);
      }
      if (!withRetry.renameTo(backupFile, file)) {
        throw new IOException("failed to restore from " + backupFile);
      }
    }
    if (!file.exists()) {
      data = new HashMap();
      lastRead = 0L;
      return;
    }
    // The file is skipped when it has not changed since the last read or write done here.
    if (file.lastModified() <= lastRead) {
      return;
    }
    byte[] bytes = withRetry.read(file);
    try {
      // Any parse failure, such as a truncated or negative length field, is treated as corruption:
      // the file is deleted and an empty map is used.
      data = unmarshal(bytes);
      lastRead = file.lastModified();
    } catch (Exception e) {
      // corrupted file
      Logger log = LoggerFactory.getLogger("Filestore");
      log.error("Deleting corrupt file store " + file, e);
      if (file.exists() && !withRetry.delete(file)) {
        throw new IOException("failed to delete corrupt " + file);
      }
      data = new HashMap();
      lastRead = 0L;
    }
  }

  private void commit() throws Exception {
    byte[] bytes = marshal(data);

    if (backupFile.exists()) {
      // update always restores or removes a backup before the callback runs, so a backup that
      // still exists here means another writer left the files inconsistent.
      throw new IllegalStateException(file + " out of sync");
    }
    if (file.exists() && !withRetry.renameTo(file, backupFile)) {
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
    }

    withRetry.write(file, bytes);

    // move the modification time ahead and remember it as already read
    file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000);
    // For example, if the written file has time 5000 and lastRead was 5000, the time becomes 6000
    // and lastRead 6000, so this store does not reread its own write.
    lastRead = file.lastModified();

    // The backup is deleted only after the new file is fully written; until then, update can roll
    // back to it.
    if (backupFile.exists() && !withRetry.delete(backupFile)) {
      throw new IOException("failed to clear backup");
    }
  }

  //
  // Marshalling
  //

  private static byte[] marshal(Map data) throws IOException {
    // The plain format repeats, for each entry, a 4-byte big-endian key length, the UTF-8 key, a
    // 4-byte value length and the value bytes, and the whole stream is then deflated. For example,
    // key "a" with value {1,2} gives 11 plain bytes: 00 00 00 01 61 00 00 00 02 01 02.
    ByteBuffer lenbuf = ByteBuffer.allocate(4);

    ByteArrayOutputStream plain = new ByteArrayOutputStream();

    for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
      Map.Entry o = (Map.Entry) i.next();
      if (o.getValue() == null) {
        continue;
      }
      byte[] key = ((String) o.getKey()).getBytes(Preferences.STORE_ENCODING);
      lenbuf.clear();
      lenbuf.putInt(key.length);
      plain.write(lenbuf.array());
      plain.write(key);
      byte[] value = (byte[]) o.getValue();
      lenbuf.clear();
      lenbuf.putInt(value.length);
      plain.write(lenbuf.array());
      plain.write(value);
    }

    // An empty or all-null map is saved as a zero-length file, and unmarshal reads a zero-length
    // file back as an empty map.
    if (plain.size() == 0) {
      return new byte[0]; // no data
    }

    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream gz = new DeflaterOutputStream(compressed);
    gz.write(plain.toByteArray());
    gz.close();
    return compressed.toByteArray();
  }

  private Map unmarshal(byte[] bytes) throws IOException {
    if (bytes.length == 0) {
      return new HashMap();
    }
    InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes));
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    copy(in, buf);
    ByteBuffer bb = ByteBuffer.wrap(buf.toByteArray());
    Map data = new HashMap();
    // A length field that runs past the end makes ByteBuffer throw, and update catches that as
    // corruption.
    while (bb.hasRemaining()) {
      byte[] key = new byte[bb.getInt()];
      bb.get(key);
      byte[] value = new byte[bb.getInt()];
      bb.get(value);
      data.put(new String(key, Preferences.STORE_ENCODING), value);
    }
    return data;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Copies until end of stream in 4096-byte chunks.
    byte[] buf = new byte[4096];
    int len;
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
  }

  private void writeTraceInfo() {
    Logger logger = LoggerFactory.getLogger("Filestore");
    if (logger.isTraceEnabled()) {
      logger.trace("FileStore paths: " + getTraceInfo(file.getParentFile()) +
        getTraceInfo(file) +
        getTraceInfo(lockFile) +
        getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
      new Object[]{file.getPath(), Boolean.valueOf(file.isDirectory()), Boolean.valueOf(file.isFile()),
        Boolean.valueOf(file.canRead()), Boolean.valueOf(file.canWrite()), yp.a(file.length())});
  }

  public static void ensureClassInitialized() {}

  //
  // Locking
  //

  static class Lock implements xK {
    /**
     * Outside test mode, the no-op lock-info variant is used.
     */
    private static final FileLockInfo lockInfo = (TEST_MODE ? new FileLockInfo.LinuxInfo() : new FileLockInfo.NoopInfo());

    private final RandomAccessFile lockFileHandle;

    public Lock(File lockFile) throws IOException {
      // The parent directories and the lock file are created on first use, so the store can start
      // in a directory that does not exist yet.
      if (!lockFile.exists()) {
        lockFile.getParentFile().mkdirs();
        lockFile.createNewFile();
      }

      // The scheduled task is cancelled in the finally block whether or not the lock is obtained.
      up task = lockInfo.schedule(lockFile, 2500, uH.c);

      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        lockChannel(lockFileHandle);
      } catch (IOException e) {
        lockFileHandle.close();
        throw e;
      } finally {
        task.cancel(false);
      }
    }

    private static void lockChannel(RandomAccessFile lockFile) throws IOException {
      for (; ; ) {
        try {
          // FileChannel.lock blocks until no other process holds the lock, but it throws
          // OverlappingFileLockException at once when this JVM already holds it through another
          // channel, so that case spins with a yield.
          lockFile.getChannel().lock();
          break;
        } catch (OverlappingFileLockException e) {
          // the lock is still held within this JVM, try again
          Thread.yield();
        }
      }
    }

    public void close() throws IOException {
      // Closing the file also closes its channel, which releases the lock.
      lockFileHandle.close();
    }

    public static void ensureClassInitialized() {}
  }

  public static class FileStoreException extends RuntimeException {

    public FileStoreException(Throwable e) {
      super(e);
    }

  }

  //
  // Operations
  //

  static class RetryFS {
    /**
     * The retry wait (default 50 ms) and the number of attempts (default 5) can be set through
     * system properties.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          // Clears bytes from a failed earlier attempt so that a retry does not append to them.
          stream.reset();
          InputStream in = new FileInputStream(file);
          try {
            copy(in, stream);
          } finally {
            in.close();
          }
          return true;
        }
      });
      return stream.toByteArray();
    }

    public void write(final File file, final byte[] bytes) throws Exception {
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          OutputStream out = new FileOutputStream(file);
          try {
            out.write(bytes);
          } finally {
            out.close();
          }
          return true;
        }
      });
    }

    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File file, final File newfile) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          return file.renameTo(newfile);
        }
      });
    }

    private boolean runWithRetry(Repeatable action) throws Exception {
      // Makes up to RETRIES attempts and waits WAIT_MS before each one after the first; with the
      // defaults that is 5 tries and 200 ms of waiting. It returns true at the first success. If
      // the last attempt threw, that exception is rethrown; otherwise the result is false, which
      // is also the result when RETRIES is zero or less.
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          // Clears the previous attempt's exception so that only a failure on the last attempt is
          // rethrown.
          action.exception = null;
          if (action.run()) {
            return true;
          }
        } catch (Exception e) {
          action.exception = e;
        }
      }
      if (action.exception != null) {
        throw action.exception;
      }
      return false;
    }

    private abstract class Repeatable {
      Exception exception;

      abstract boolean run() throws Exception;
    }

  }

  interface FileTransaction {
    /**
     * Returning true asks runTransaction to commit the changed map to the file.
     */
    boolean execute(Map data);
  }
}
