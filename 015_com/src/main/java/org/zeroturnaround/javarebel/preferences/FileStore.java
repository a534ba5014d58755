/*
 * Keeps a map of string keys to byte arrays in one file that threads and processes share. Each
 * transaction takes an exclusive OS lock on a side ".lock" file and rereads the file if it changed
 * since the last read (update). It then hands the cached map to a callback and writes the map back
 * (commit) only when the callback returns true. A commit renames the file to ".old", writes the
 * new content, then deletes ".old", and a leftover ".old" found by update is restored as the last
 * complete version. Disk calls go through RetryFS, and the stored form is length-prefixed entries
 * compressed with Deflate.
 */
package org.zeroturnaround.javarebel.preferences;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.zeroturnaround.javarebel.preferences.util.FileLockInfo;

class FileStore {

  /**
   * True only when the system property rebel.enable_test_hacks is exactly "true"; it turns on
   * slow-lock stack traces and the LinuxInfo lock probe.
   */
  static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));

  static {
    // To avoid class loading issues
    ensureClassInitialized();
    Lock.ensureClassInitialized();
    // Building a deflater stream here loads its classes during class initialization, for the same
    // reason as the two calls above.
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  private final File file;
  final File lockFile;
  private final File backupFile;

  private final RetryFS withRetry = new RetryFS();

  /**
   * Cached contents, valid only while lastRead matches the file's modification time; update
   * replaces the whole map rather than editing it.
   */
  Map<String, byte[]> data = new HashMap<String, byte[]>();

  /**
   * Modification time of the file when data was last loaded or written; 0 makes the next update
   * reread or treat the store as empty.
   */
  private long lastRead = 0;

  public FileStore(File file) {
    this.file = file.getAbsoluteFile();
    lockFile = new File(file.getAbsolutePath() + ".lock");
    backupFile = new File(file.getAbsolutePath() + ".old");
  }

  /**
   * Returns a copy so callers cannot touch the cache, and the callback returns false so nothing is
   * written.
   */
  public Map<String, byte[]> read() throws FileStoreException {
    final Map<String, byte[]> copy = new HashMap<String, byte[]>();
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        copy.putAll(data);
        return false;
      }
    });
    return copy;
  }

  public void clear() throws FileStoreException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        data.clear();
        return true;
      }
    });
  }

  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException {
    runTransaction(new FileTransaction() {
      public boolean execute(Map<String, byte[]> data) {
        // Whatever apply returns replaces the whole map, so keys it leaves out are deleted on
        // commit. Copying into a new map first keeps the result intact even if it is a view of
        // data, which the clear below would otherwise empty.
        Map<String, byte[]> updates = new HashMap<String, byte[]>(transaction.apply(data));
        data.clear();
        data.putAll(updates);
        return true;
      }
    });
  }

  /**
   * synchronized serializes threads of this instance, while the file lock serializes processes. It
   * runs privileged so file access works under a security manager. TransactionAbortedException
   * passes through unchanged, and every other exception is wrapped in FileStoreException.
   */
  private synchronized void runTransaction(final FileTransaction transaction) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      public Void run() {
        try {
          writeTraceInfo();

          // The lock is taken before update and released only after commit, so each
          // read-modify-write is atomic across processes.
          Lock lock = new Lock(lockFile);
          long start = System.currentTimeMillis();
          try {
            update();
            if (transaction.execute(data)) {
              try {
                commit();
              } catch (Exception e) {
                // The cached map no longer matches the file, so force a reload.
                lastRead = 0;
                throw e;
              }
            }
          } finally {
            lock.close();
            long lockTime = System.currentTimeMillis() - start;
            // In test mode, holding the lock for more than 3000 ms prints a stack trace.
            if (TEST_MODE && lockTime > 3000) {
              new Throwable("FileStore locked for " + lockTime + "ms").printStackTrace();
            }
          }
          return null;
        } catch (Exception e) {
          if (e instanceof PreferencesTransaction.TransactionAbortedException) {
            throw (PreferencesTransaction.TransactionAbortedException)e;
          }
          throw new FileStoreException(e);
        }
      }
    });

  }

  /**
   * Caller must hold the lock.
   */
  final void update() throws Exception {
    // A backup means a commit stopped after moving the file aside, so the backup replaces any
    // partial file.
    if (backupFile.exists()) {
      if (file.exists() && !withRetry.delete(file)) {
        throw new IOException("failed to delete stale " + file);
      }
      if (!withRetry.renameTo(backupFile, file)) {
        throw new IOException("failed to restore from " + backupFile);
      }
    }

    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return;
    }

    // Skips rereading unless the file is newer than what this instance last read or wrote.
    if (file.lastModified() <= lastRead) {
      return;
    }

    byte[] bytes = withRetry.read(file);

    // Corrupt content is logged and the file deleted, so the store starts empty instead of failing
    // every later transaction.
    try {
      data = unmarshal(bytes);
      lastRead = file.lastModified();
    } catch (Exception e) {
      // If failed delete file allowing next call in transaction to succeed.
      LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
      if (file.exists() && !withRetry.delete(file)) {
        throw new IOException("failed to delete corrupt " + file);
      }
      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }
  }

  final void commit() throws Exception {
    // Marshalling happens before any file is touched, so a serialization error leaves the file as
    // it was.
    byte[] bytes = marshal(data);

    // update always restores or fails on a backup, so one here means another writer broke the
    // protocol; refuse to overwrite.
    if (backupFile.exists()) {
      throw new IllegalStateException(file + " out of sync");
    }

    if (file.exists() && !withRetry.renameTo(file, backupFile)) {
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
    }

    // Push the modification time one second ahead before remembering it.
    withRetry.write(file, bytes);
    // Forces the time at least 1000 ms past both the new write and lastRead. For example, with
    // lastRead 5000 and a write stamped 5000 on a one-second-resolution filesystem, it becomes
    // 6000, so other instances that read at 5000 see the change through the <= check.
    file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000);
    lastRead = file.lastModified();

    // The backup is removed only after the new file is fully written, which completes the commit.
    if (backupFile.exists() && !withRetry.delete(backupFile)) {
      throw new IOException("failed to clear backup");
    }
  }

  /**
   * Each entry is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length and the
   * value. Entries with null values are skipped, so they vanish from the file. An empty result is
   * returned as zero bytes without compression, and unmarshal maps that back to an empty map.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer dataBuffer = ByteBuffer.allocate(4);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> entry : data.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      byte[] key = entry.getKey().getBytes(Preferences.STORE_ENCODING);
      dataBuffer.clear();
      dataBuffer.putInt(key.length);
      out.write(dataBuffer.array());
      out.write(key);
      byte[] value = entry.getValue();
      dataBuffer.clear();
      dataBuffer.putInt(value.length);
      out.write(dataBuffer.array());
      out.write(value);
    }

    if (out.size() == 0) {
      return new byte[0];
    }

    ByteArrayOutputStream store = new ByteArrayOutputStream();
    OutputStream compressed = new DeflaterOutputStream(store);
    compressed.write(out.toByteArray());
    compressed.close();
    return store.toByteArray();
  }

  /**
   * Reverses marshal. Truncated or garbled input throws from the inflater or from getInt/get, and
   * update treats that as corruption.
   */
  private Map<String, byte[]> unmarshal(byte[] blob) throws IOException {
    if (blob.length == 0) {
      return new HashMap<String, byte[]>();
    }

    InputStream compressed = new InflaterInputStream(new ByteArrayInputStream(blob));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(compressed, out);

    ByteBuffer in = ByteBuffer.wrap(out.toByteArray());

    Map<String, byte[]> result = new HashMap<String, byte[]>();
    while (in.hasRemaining()) {
      byte[] keyBytes = new byte[in.getInt()];
      in.get(keyBytes);
      byte[] value = new byte[in.getInt()];
      in.get(value);
      result.put(new String(keyBytes, Preferences.STORE_ENCODING), value);
    }
    return result;
  }

  /**
   * Copies until end of stream and leaves both streams open.
   */
  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int length;
    while ((length = in.read(buffer)) != -1) {
      out.write(buffer, 0, length);
    }
  }


  /**
   * At trace level only, logs type, permissions and size of the directory, the store, the lock
   * file and the backup.
   */
  final void writeTraceInfo(){
    Logger logger = LoggerFactory.getLogger("Filestore");
    if (logger.isTraceEnabled()){
      logger.trace("FileStore paths: " + getTraceInfo(file.getParentFile())
                 + getTraceInfo(file)
                 + getTraceInfo(lockFile)
                 + getTraceInfo(backupFile));
    }
  }

  private String getTraceInfo(File f){
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
        f.getPath(), f.isDirectory(), f.isFile(), f.canRead(), f.canWrite(), f.length());
  }

  // To encourage class loading for it to avoid issues of lazy class loading
  public static void ensureClassInitialized() {
  }

  /**
   * Unchecked, so Preferences methods need not declare I/O exceptions.
   */
  static class FileStoreException extends RuntimeException {
    FileStoreException(Throwable cause) {
      super(cause);
    }
  }

  interface FileTransaction {
    /**
     * Receives the live cached map; returning true asks for a commit.
     */
    boolean execute(Map<String, byte[]> data);
  }

  /**
   * Holds an exclusive channel lock on the lock file; close releases it by closing the handle.
   */
  static class Lock implements Closeable {
    private static final FileLockInfo lockInfo = FileStore.TEST_MODE ? new FileLockInfo.LinuxInfo() : new FileLockInfo.NoopInfo();

    private final RandomAccessFile lockFileHandle;

    public Lock(File lockFile) throws IOException {
      if (!lockFile.exists()) {
        lockFile.getParentFile().mkdirs();
        lockFile.createNewFile();
      }
      // The probe task fires if acquiring takes over 2500 ms, and it is canceled in finally
      // whether or not locking succeeds.
      ScheduledFuture<?> task = lockInfo.schedule(lockFile, 2500, TimeUnit.MILLISECONDS);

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
      while (true) {
        try {
          // Blocks until other processes release their lock on the file.
          lockFile.getChannel().lock();
        } catch (OverlappingFileLockException e) {
          // If this thread race with another thread in the same
          // JRebel instance this lock might fail, so yield and retry.
          Thread.yield();
          continue;
        }
        return;
      }
    }

    public void close() throws IOException {
      lockFileHandle.close();
    }

    // To encourage class loading for it to avoid issues of lazy class loading
    public static void ensureClassInitialized() {
    }
  }

  /**
   * Every operation is tried up to RETRIES times, sleeping WAIT_MS between attempts.
   */
  static class RetryFS {

    /**
     * Read once at class load, with defaults of 50 ms and 5 attempts; a non-numeric value makes
     * class initialization fail.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          // Discards bytes left by a failed earlier attempt.
          out.reset();
          InputStream in = new FileInputStream(file);
          try {
            copy(in, out);
          } finally {
            in.close();
          }
          return true;
        }
      });
      return out.toByteArray();
    }

    public void write(final File file, final byte[] data) throws Exception {
      runWithRetry(new Repeatable() {
        boolean run() throws Exception {
          OutputStream out = new FileOutputStream(file);
          try {
            out.write(data);
          } finally {
            out.close();
          }
          return true;
        }
      });
    }

    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File oldFile, final File newFile) throws Exception {
      return runWithRetry(new Repeatable() {
        boolean run() {
          return oldFile.renameTo(newFile);
        }
      });
    }

    /**
     * An attempt succeeds when run returns true, while false or an exception leads to another try.
     * The exception is cleared each time, so only a throw on the final attempt is rethrown;
     * otherwise the result is false. With defaults that means 5 attempts and 4 sleeps, about 200
     * ms, and with RETRIES at 0 or below nothing runs and false is returned.
     */
    private boolean runWithRetry(Repeatable operation) throws Exception {
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          operation.exception = null;
          if (operation.run()) {
            return true;
          }
        } catch (Exception e) {
          operation.exception = e;
        }
      }
      if (operation.exception != null) {
        throw operation.exception;
      }
      return false;
    }

    abstract static class Repeatable {
      /**
       * Failure of the latest attempt, read by runWithRetry after its loop.
       */
      Exception exception;

      abstract boolean run() throws Exception;
    }
  }
}
