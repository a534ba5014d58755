/*
 * Caches transformed class bytes on disk, keyed by a base name, a hash of the original class bytes
 * and a cache type. put parks the bytes in pendingBytes and queues the key; a daemon writer thread
 * drains writeQueue and writes each entry to the file backend. lookupEntry serves pending bytes
 * first and otherwise reads the backend. Every read, put and write holds the per-key
 * CacheFileLock, so they run one at a time for each key. When the flag is off, or the directory or
 * backend can't be set up, every lookup and put returns null.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CacheKey;
import com.talnolio.javarebel.ClassCacheStore;
import com.talnolio.javarebel.ConfigSettings;
import com.talnolio.javarebel.FileClassCache;
import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.NativeBootstrap;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.RebelUtil;
import com.talnolio.javarebel.RebelFlags;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public final class ClassCacheManager {

  private static final RebelLogger log = RebelLogger.getInstance("ClassCache");
  private static final boolean enabled;
  private static final String configDir = RebelFlags.getClassCacheDir();
  private static final File cacheDir;
  private static final ClassCacheManager instance;

  /**
   * A key put twice is queued twice, but the second take finds no pending bytes and writes
   * nothing.
   */
  final LinkedBlockingQueue<CacheKey> writeQueue = new LinkedBlockingQueue<CacheKey>();
  /**
   * Bytes not yet written, removed by writeEntry under the key lock; lookups check here first, so
   * a queued entry is seen before it reaches disk.
   */
  private final Map<CacheKey, byte[]> pendingBytes = Collections.synchronizedMap(
      new IdentityWeakMap<CacheKey, byte[]>());

  final ClassCacheStore backend;

  static {
    boolean c = RebelFlags.isClassCacheEnabled();
    File cd = null;
    if (c) try {
      // the cache directory name is derived from the product and runtime configuration
      String cfgneg = ClassCacheManager.class.getName()
          + ConfigSettings.getEdition() + ConfigSettings.getBuildId()
          + PluginConfig.getProductName()
          + System.getProperty("java.runtime.version") + System.getProperty("java.vm.name")
          + System.getProperty("java.vm.info") + System.getProperty("os.arch")
          + RebelFlags.isRedefineClass() + NativeBootstrap.isMessy();
      // Any change in the configuration string gives a different hash, and so a different
      // subdirectory.
      String cfgsub = "classcache-" + hashBytes(cfgneg.getBytes());
      cd = (configDir != null ? new File(configDir, cfgsub).getAbsoluteFile()
          : TempIntegrationFactory.getInstance().getTempDir(cfgsub));
      // A directory that can't be created, or that isn't a readable and writable directory, leaves
      // cd null and disables the cache.
      if (!cd.exists() && !cd.mkdirs())
        cd = null;
      else if (!cd.isDirectory() || !cd.canRead() || !cd.canWrite())
        cd = null;
    } catch (Throwable t) {
      cd = null;
    }
    cacheDir = cd;
    enabled = c && cd != null;
    instance = new ClassCacheManager();
  }

  private ClassCacheManager() {
    FileClassCache fcc = null;
    if (enabled) {
      fcc = FileClassCache.open(cacheDir);
      if (fcc != null) {
        log.info("Using class definition cache from " + cacheDir);
        // The writer starts only once the backend has opened; otherwise isActive is false and put
        // queues nothing.
        startWriter();
      }
    }
    backend = fcc;
  }

  private void startWriter() {
    Thread t = new Thread(new CacheWriterTask(this), "rebel-cache-writer");
    t.setDaemon(true);
    t.setContextClassLoader(null);
    t.start();
  }

  void writeEntry(CacheKey key) {
    try {
      CacheFileLock lock = lockFor(key);
      StopWatch sw = PerfTimer.start("cdc#writeBytes");
      try {
        // The removal happens under the key lock, so a later put queues a fresh entry and is not
        // lost.
        byte[] data = pendingBytes.remove(key);
        if (data != null)
          writeToBackend(key, data);
      } finally {
        sw.stop();
        lock.unlockEntry();
      }
    } catch (IOException ioe) {
      log.error(ioe);
    }
  }

  public static ClassCacheManager getInstance() {
    return instance;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  private static CacheKey makeKey(String base, int sig, CacheType type) {
    // For example, base "a/B", hash 42 and UPDATABLE give "a/B+42+.u".
    return new CacheKey(base + "+" + sig + "+" + type.suffix);
  }

  private boolean isActive() {
    return isEnabled() && backend != null;
  }

  public CacheEntry lookup(String base, byte[] originalClass, CacheType type) {
    return lookupEntry(makeKey(base, hashBytes(originalClass), type));
  }

  public CacheEntry lookupEntry(CacheKey key) {
    if (isActive() && key != null) {
      StopWatch sw = PerfTimer.start("cdc#getBytes");
      try {
        CacheFileLock lock = lockFor(key);
        try {
          byte[] data = readBytes(key);
          if (data == null) return null;
          return new CacheEntry(key, data);
        } finally {
          lock.unlockEntry();
        }
      } finally {
        sw.stop();
      }
    }
    return null;
  }

  private byte[] readBytes(CacheKey key) {
    byte[] data = pendingBytes.get(key);
    // Pending bytes are cloned so the caller can't change the copy still waiting to be written;
    // backend bytes are returned as read.
    if (data != null) return data.clone();
    try {
      byte[] stored = readFromBackend(key);
      if (stored == null) return null;
      return stored;
    } catch (IOException ioe) {
      log.error(ioe);
      return null;
    }
  }

  public CacheKey put(String base, byte[] originalClass, byte[] result, CacheType type) {
    if (!isActive()) return null;
    StopWatch sw = PerfTimer.start("cdc#putBytes");
    try {
      CacheKey key = makeKey(base, hashBytes(originalClass), type);
      CacheFileLock lock = lockFor(key);
      try {
        pendingBytes.put(key, result);
        writeQueue.add(key);
        return key;
      } finally {
        lock.unlockEntry();
      }
    } finally {
      sw.stop();
    }
  }

  private byte[] readFromBackend(CacheKey key) throws IOException {
    // With a security manager installed, the read runs through SecurityController; an IOException
    // cause is rethrown as is, and any other cause is wrapped in a RuntimeException.
    if (System.getSecurityManager() != null)
      try {
        return (byte[]) SecurityController.doWithoutSecurityManager(
            new CacheReadTask(this, key));
      } catch (PrivilegedActionException e) {
        Throwable c = e.getCause();
        if (c instanceof IOException) throw (IOException) c;
        throw new RuntimeException(e);
      }
    return backend.read(key);
  }

  private void writeToBackend(CacheKey key, byte[] value) throws IOException {
    // Same handling as readFromBackend, but for the write.
    if (System.getSecurityManager() != null)
      try {
        SecurityController.doWithoutSecurityManager(
            new CacheWriteTask(this, key, value));
      } catch (PrivilegedActionException e) {
        Throwable c = e.getCause();
        if (c instanceof IOException) throw (IOException) c;
        throw new RuntimeException(e);
      }
    else
      backend.write(key, value);
  }

  private static int hashBytes(byte[] bytes) {
    StopWatch sw = PerfTimer.start("cdc#hash");
    try {
      return RebelUtil.hash32(bytes);
    } finally {
      sw.stop();
    }
  }

  private static CacheFileLock lockFor(CacheKey key) {
    StopWatch sw = PerfTimer.start("cdc#lockFile");
    try {
      CacheFileLock fl = CacheFileLock.acquire(key);
      // acquire counts this holder before the monitor is taken, so every caller must end with
      // unlockEntry in a finally block.
      fl.lockMonitor();
      return fl;
    } finally {
      sw.stop();
    }
  }
}
