/*
 * Keeps a map of string keys to byte arrays in one file on disk. Processes share it through an OS
 * lock on a sibling ".lock" file, and a ".old" backup guards commits cut short midway. All access
 * runs through the synchronized runTransaction, which locks the file and calls update to restore a
 * leftover backup or reload a newer file. It then applies a MapTransformation to the cached data
 * map and calls commit only when the transformation reports a change. commit writes
 * length-prefixed, deflated entries, and RetryFS repeats each file operation a configurable number
 * of times.
 */
package org.zeroturnaround.javarebel.preferences;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import org.zeroturnaround.javarebel.preferences.PreferencesTransaction.TransactionAbortedException;
import org.zeroturnaround.javarebel.preferences.util.PIDHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Similar to Properties but values are byte arrays rather than Strings.
 */
class FileStore {
  private static final boolean TEST_MODE = false;

  private final File file;
  /**
   * Its contents are never used: only the whole-file lock taken on it through a RandomAccessFile
   * channel matters.
   */
  final File lockFile;
  /**
   * Exists only between commit's rename of the store and its deletion, so finding it at the start
   * of a transaction means a commit was interrupted and it holds the last complete version.
   */
  private final File backupFile;
  private final RetryFS withRetry = new RetryFS();

  /**
   * Cached copy of the file, replaced by update and mutated in place by transformations; touched
   * only inside the synchronized runTransaction while the file lock is held.
   */
  Map<String, byte[]> data = new HashMap<String, byte[]>();
  /**
   * Modification time of the file when it was last loaded or written; 0 makes the next update
   * reread the file.
   */
  private long lastRead = 0;

  static {
    Lock.ensureClassInitialized();                          // initialize the Lock class up front
    new DeflaterOutputStream(new ByteArrayOutputStream());  // load the stream classes up front
  }

  /**
   * Only derives paths and logs them, so a missing file or directory causes no error until the
   * first transaction.
   */
  public FileStore(File f) {
    this.file = f.getAbsoluteFile();

    // For a store at /p/abc this yields /p/abc.lock and /p/abc.old, both in the same directory.
    lockFile = new File(f.getAbsolutePath() + ".lock");         // portable lock
    backupFile = new File(f.getAbsolutePath() + ".old");       // portable backup

    writeTraceInfo();
  }

  /**
   * Runs with a shared lock and returns false so it never commits; putAll copies map entries, but
   * the byte arrays are the cached ones.
   */
  public Map<String, byte[]> read() throws FileStoreException {
    final Map<String, byte[]> result = new HashMap<String, byte[]>();
    runTransaction(new MapTransformation() {
      public boolean execute(Map<String, byte[]> map) {
        result.putAll(map);
        return false;
      }
    }, true);
    return result;
  }

  /**
   * Returns true even when the map is already empty, so it always rewrites the file, which then
   * has zero length.
   */
  public void clear() throws FileStoreException {
    runTransaction(new MapTransformation() {
      public boolean execute(Map<String, byte[]> map) {
        map.clear();
        return true;
      }
    }, false);
  }

  /**
   * Write transactions start with an exclusive lock; the file is rewritten only when the result
   * differs from the current contents by areEqual.
   */
  public void runTransaction(final PreferencesTransaction t) throws FileStoreException, TransactionAbortedException {
    runTransaction(new MapTransformation() {
      public boolean execute(Map<String, byte[]> map) {
        Map<String, byte[]> after = t.apply(map);
        if (areEqual(after, map)) {
          return false;
        }
        map.clear();
        map.putAll(after);
        return true;
      }
    }, false);
  }

  /**
   * Compares key sets, then values by content: {"a":[1]} and a fresh {"a":[1]} are equal, while
   * {"a":[1]} and {"a":[1,2]} are not; two null values also count as equal.
   */
  static boolean areEqual(Map<String, byte[]> before, Map<String, byte[]> after) {
    if (!before.keySet().equals(after.keySet())) return false;
    for (Map.Entry<String, byte[]> b : before.entrySet()) {
      byte[] a = after.get(b.getKey());
      // assume values are not modified on place (i.e. that clients construct new arrays)
      if (!Arrays.equals(b.getValue(), a)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The synchronized method serializes threads in this JVM, and the file lock serializes
   * processes; doPrivileged lets the file access run with this code's own permissions.
   */
  private synchronized void runTransaction(final MapTransformation t, final boolean readonly) {
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        try {
          Lock lock = new Lock(lockFile, readonly);
          // Taken after the constructor returns, so the recorded time excludes the wait for the
          // first lock but includes any wait in makeExclusive.
          long x = System.nanoTime();
          try {
            // update returns false only when a backup must be restored under a shared lock. The
            // upgrade releases the shared lock first, so another process may write in between, and
            // the second update rereads under the exclusive lock.
            if (!update(readonly)) {
              lock.makeExclusive();
              update(false);
            }
            if (t.execute(data)) {
              try {
                commit();
              } catch (Exception e) {
                // The cached map no longer matches the file, so force a reload.
                lastRead = 0;
                throw e;
              }
            }
          } finally {
            // Closing releases the lock even when the transformation or commit throws.
            lock.close();
            FileStoreStats.recordLock(System.nanoTime() - x);
          }
          return null;
        } catch (TransactionAbortedException e) {
          throw e;
        } catch (Exception e) {
          throw new FileStoreException(e);
        }
      }
    });
  }

  /**
   * Returns false only for a readonly call that finds a backup; every other path leaves data
   * matching the file, or empty if the file is missing or corrupt.
   */
  final boolean update(boolean readonly) throws Exception {
    if (backupFile.exists()) {
      if (readonly) return false;
      // Any main file present alongside the backup is a partial write from the interrupted commit,
      // so it is discarded before the backup is renamed back.
      if (file.exists()) {
        if (!deleteFile(file)) {
          throw new IOException("failed to delete stale " + file);
        }
      }
      if (!withRetry.renameTo(backupFile, file)) {
        throw new IOException("failed to restore from " + backupFile);
      }
    }
    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return true;
    }
    // Commit keeps pushing the modification time forward, so a time not past lastRead means no
    // newer write happened and the cache is still valid.
    if (file.lastModified() <= lastRead) {
      Logger log = LoggerFactory.getLogger("Filestore");
      if (log.isTraceEnabled()) {
        log.trace("skip refresh of " + file + " (lastModified=" + file.lastModified() + " <= lastRead=" + lastRead + "), keeping cached data");
      }
      return true;
    }
    final byte[] read = withRetry.read(file);
    try {
      // Any failure to decode, such as a bad deflate stream, a truncated entry or a negative
      // length, is treated as corruption: the file is deleted and the store starts empty.
      data = unmarshal(read);
      lastRead = file.lastModified();
      Logger log = LoggerFactory.getLogger("Filestore");
      if (log.isTraceEnabled()) {
        log.trace("refresh " + file + " from disk, new lastRead=" + lastRead);
      }
    } catch (Exception exc) {
      LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, exc);
      if (file.exists()) {
        if (!deleteFile(file)) {
          throw new IOException("failed to delete corrupt " + file);
        }
      }
      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }
    return true;
  }

  /**
   * Needs the exclusive lock and data loaded by update. Renaming to the backup before writing
   * means an interrupted write leaves a backup for update to restore, and deleting the backup last
   * marks the commit complete.
   */
  final void commit() throws Exception {
    byte[] bytes = marshal(data);
    if (backupFile.exists()) {
      throw new IllegalStateException(file + " out of sync"); // should never happen, we create this file under lock and delete once done
    }
    // On the first commit there is no file yet, so no backup is made.
    if (file.exists()) {
      if (!withRetry.renameTo(file, backupFile)) {
        throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
      }
    }
    withRetry.write(file, bytes);
    // move the modification time one second past both its current value and the last read, and
    // remember it as the last read
    file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000);
    // If two processes read a file at time T, the first writer sets at least T+1000 and records
    // it; the next writer reads that file and sets a time above it, so each commit's time is above
    // every earlier lastRead.
    lastRead = file.lastModified();
    if (backupFile.exists()) {
      if (!deleteFile(backupFile)) {
        throw new IOException("failed to clear backup");
      }
    }
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("wrote " + file + " bytes=" + bytes.length + " lastRead=" + lastRead);
    }
  }

  /**
   * Success needs both a true delete and a confirmed absence, each under retry.
   */
  private boolean deleteFile(File file) throws Exception {
    if (withRetry.delete(file)) {
      return withRetry.doesNotExist(file);
    }
    return false;
  }

  /**
   * Each entry is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length and the
   * value; {"ab":[7]} gives 00 00 00 02 61 62 00 00 00 01 07 before deflating. Null values are
   * skipped, which drops their keys.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(4);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> en : data.entrySet()) {
      if (en.getValue() == null) continue;
      byte[] k = en.getKey().getBytes("UTF-8");
      // clear rewinds the reused buffer, so putInt fills all four bytes that array() then returns.
      bb.clear();
      bb.putInt(k.length);
      os.write(bb.array());
      os.write(k);
      byte[] v = en.getValue();
      bb.clear();
      bb.putInt(v.length);
      os.write(bb.array());
      os.write(v);
    }
    // An empty map, or one holding only null values, is stored as a zero-length file without
    // compression, which unmarshal maps back to an empty map.
    if (os.size() == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeflaterOutputStream ros = new DeflaterOutputStream(out);
    ros.write(os.toByteArray());
    // Closing finishes the deflate stream; reading out before this would miss the trailing
    // compressed data.
    ros.close();
    return out.toByteArray();
  }

  private Map<String, byte[]> unmarshal(byte[] file) throws IOException {
    if (file.length == 0) {
      return new HashMap<String, byte[]>();
    }
    InflaterInputStream ros = new InflaterInputStream(new ByteArrayInputStream(file));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    copy(ros, bos);
    ByteBuffer dataBuffer = ByteBuffer.wrap(bos.toByteArray());
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    // Reads key/value pairs until the buffer is used up; a repeated key keeps its last value.
    while (dataBuffer.hasRemaining()) {
      byte[] k = new byte[dataBuffer.getInt()];
      dataBuffer.get(k);
      byte[] v = new byte[dataBuffer.getInt()];
      dataBuffer.get(v);
      map.put(new String(k, "UTF-8"), v);
    }
    return map;
  }

  /**
   * Copies until end of stream and closes neither stream.
   */
  static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buf = new byte[4096];
    int len;
    while ((len = is.read(buf)) != -1) {
      os.write(buf, 0, len);
    }
  }

  /**
   * Runs under the file lock on the live cached map, which it may change in place.
   */
  interface MapTransformation {
    /**
     * @param map mutable
     * @return if transformation has been applied (and must be serialized) or not (i.e. NOP)
     */
    boolean execute(Map<String, byte[]> map);
  }

  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      String mes = "FileStore paths: ";
      mes += getTraceInfo(file.getParentFile());
      mes += getTraceInfo(file);
      mes += getTraceInfo(lockFile);
      mes += getTraceInfo(backupFile);
      log.trace(mes);
    }
  }

  private String getTraceInfo(File f) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;",
        f.getPath(), f.isDirectory(), f.isFile(), f.canRead(), f.canWrite(), f.length());
  }

  /**
   * Unchecked, so callers of the public methods are not forced to handle file errors.
   */
  public static class FileStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileStoreException(Throwable t) {
      super(t);
    }
  }

  /**
   * Repeats an operation while it returns false or throws, pausing between attempts.
   */
  static class RetryFS {
    /**
     * Defaults are 50 ms and 5 attempts; a non-numeric property makes class initialization fail
     * with NumberFormatException.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));
    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      Repeatable r = new Repeatable() {
        @Override
        boolean run() throws Exception {
          // Resets the buffer so bytes from a failed attempt are not kept.
          bos.reset();
          InputStream fis = new FileInputStream(file);
          try {
            copy(fis, bos);
          } finally {
            fis.close();
          }
          return true;
        }
      };
      runWithRetry(r);
      return bos.toByteArray();
    }

    public void write(final File file, final byte[] bytes) throws Exception {
      runWithRetry(new Repeatable() {
        @Override
        boolean run() throws Exception {
          // FileOutputStream creates or truncates the file, so each attempt starts from empty.
          OutputStream os = new FileOutputStream(file);
          try {
            os.write(bytes);
          } finally {
            os.close();
          }
          return true;
        }
      });
    }

    /**
     * Returns false when every attempt returned false and the last one threw nothing.
     */
    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File from, final File to) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        boolean run() throws Exception {
          return from.renameTo(to);
        }
      });
    }

    /**
     * Polls until the file is gone or the attempts run out.
     */
    public boolean doesNotExist(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        boolean run() throws Exception {
          return !file.exists();
        }
      });
    }

    /**
     * With defaults there are up to 5 attempts and 4 pauses of 50 ms. Each retry logs the previous
     * exception, or a new Throwable to show the stack. If the last attempt threw, that exception
     * is rethrown; if it returned false, false is returned even when earlier attempts threw.
     */
    private boolean runWithRetry(Repeatable r) throws Exception {
      for (int i = 0; i < RETRIES; ++i) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, r.exception != null ? r.exception : new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          r.exception = null;
          if (r.run()) {
            return true;
          }
        } catch (Exception exc) {
          r.exception = exc;
        }
      }
      if (r.exception != null) {
        throw r.exception;
      }
      return false;
    }

    /**
     * Inner class so each operation carries its own last exception between attempts.
     */
    abstract class Repeatable {
      Exception exception;

      abstract boolean run() throws Exception;
    }
  }

  /**
   * Holds a lock on the whole lock file, shared for readers and exclusive for writers, until
   * close.
   */
  static class Lock implements Closeable {
    @SuppressWarnings("unused")
    static void ensureClassInitialized() {
    }

    private final RandomAccessFile lockFileHandle;
    private FileLock lock;
    private final File debugLog;
    private static final String filestoreLogName = "filestore.log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    private static volatile boolean first = true;

    /**
     * The parent directory is created if needed, and RandomAccessFile in "rw" mode creates the
     * lock file; lock blocks until granted, and if it fails the handle is closed so no descriptor
     * leaks.
     */
    Lock(File lockFile, boolean shared) throws IOException {
      if (!lockFile.exists()) {
        lockFile.getParentFile().mkdirs();
      }
      debugLog = new File(lockFile.getParentFile(), filestoreLogName);
      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        debug("start lock shared=" + shared);
        LockWatcher lw = null;
        try {
          lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, shared);
        } finally {
          if (lw != null) {
            lw.stop();
          }
        }
        debug("done lock", true);
      } finally {
        if (lock == null) {
          try {
            lockFileHandle.close();
          } catch (IOException ee) {
            // ignore
          }
        }
      }
    }

    class LockWatcher implements Runnable {
      final Thread thread;

      LockWatcher() {
        thread = new Thread(this, "rebel-fs-watch");
        thread.setDaemon(true);
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
          @Override
          public Void run() {
            thread.start();
            return null;
          }
        });
      }

      public void run() {
        try {
          while (true) {
            Thread.sleep(5000);
            ProcessBuilder pb = new ProcessBuilder("lslocks");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getInputStream())));
            String ln = null;
            while ((ln = br.readLine()) != null) {
              sb.append(ln).append("\n");
            }
            debug("waiting for lock, lslocks output is\n" + sb.toString());
          }
        } catch (IOException e) {
          // fall out and nuthin'
        } catch (InterruptedException e) {
          // fall out and nuthin'
        }
      }

      void stop() {
        thread.interrupt();
      }
    }

    /**
     * Does nothing if the lock is already exclusive; the release and the new lock are two steps,
     * so the upgrade is not atomic.
     */
    void makeExclusive() throws IOException {
      if (lock.isShared()) {                              // upgrade from share to exclusive
        lock.release();
        debug("start make exclusive");
        lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, false);
        debug("done make exclusive");
      }
    }

    /**
     * Closing the file closes its channel, which releases the lock.
     */
    public void close() throws IOException {            // release and close
      debug("close");
      lockFileHandle.close();
      debug("done close");
    }

    final void debug(String mes) {
      debug(mes, false);
    }

    private void debug(String mes, boolean throwExc) {
    }

    final static class IdHolder {
      final static String id = PIDHolder.ID;
    }

    /**
     * Reads VM arguments through the IBM VM class by reflection when present, otherwise from the
     * runtime MXBean.
     */
    public static List<String> getVmArguments() {
      List<String> args;
      try {
        Class<?> vmClz = Class.forName("com.ibm.oti.vm.VM");
        Method method = vmClz.getDeclaredMethod("getVMArgs");
        String[] vmArgs = (String[]) method.invoke(null);
        args = Arrays.asList(vmArgs);
      } catch (Exception e) {
        args = AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
          public List<String> run() {
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
          }
        });
      }

      ArrayList<String> result = new ArrayList<String>();
      StringBuilder current = new StringBuilder();
      // A token starting with "-" begins a new entry and others join the current one with a space,
      // so ["-cp","a.jar","-Xmx1g"] becomes ["-cp a.jar","-Xmx1g"]; a leading non-dash token x
      // becomes " x".
      for (String arg : args) {
        if (arg.startsWith("-")) {
          if (current.length() > 0) {
            result.add(current.toString());
          }
          current = new StringBuilder(arg);
        } else {
          current.append(' ').append(arg);
        }
      }

      if (current.length() > 0) {
        result.add(current.toString());
      }

      return result;
    }
  }
}
