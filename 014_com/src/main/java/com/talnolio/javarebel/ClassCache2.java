/*
 * Caches transformed class bytes on disk, keyed by class name, module suffix and an Adler32
 * checksum of the source bytes. A static initializer decides once whether caching is enabled and
 * picks a directory whose name is a checksum of the license, build, JVM and architecture strings,
 * so a change to any of them yields a fresh directory. store puts the bytes in pendingBytes and
 * queues the key in pendingWrites, and a daemon CacheWriterThread takes keys off the queue and
 * writes them to the CacheStore. lookup checks pendingBytes first, then the store, and every path
 * holds the per-key NamedLock from lockFor while it touches a key.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class ClassCache2 {

  static final CoreLogger log = CoreLogger.getInstance("ClassCache");

  private static final boolean enabled;
  private static final boolean aggressive;
  /**
   * Null when the property is absent, in which case the directory comes from
   * TempIntegrationFactory instead.
   */
  private static final String cacheDir = ConfigProperties.getString("rebel.class.cache.dir", null);

  private static final boolean alwaysOn = true;
  private static final boolean cacheDirUnset = cacheDir == null;
  static final File cacheDirectory;

  public static final String SEPARATOR = ">>>";

  static {
    File cacheDirectoryTmp = null;
    // Caching is on by default because alwaysOn is true.
    boolean rebelSettingCached = ConfigProperties.getBoolean("rebel.class.cache", alwaysOn);
    if (rebelSettingCached) {
      try {
        // The file should be overriden in case the license, product or tool version
        // has been changed or there was an upgrade in the JDK version.
        StringBuilder sb = new StringBuilder();
        sb.append(ClassCache2.class.getName());
        sb.append(LicenseSettings.getCurrentLicenseType());
        sb.append(LicenseSettings.getProductName());
        sb.append(LicenseSettings.getBuildId());
        sb.append(System.getProperty("java.runtime.version"));
        sb.append(System.getProperty("java.vm.name"));
        sb.append(System.getProperty("java.vm.info"));
        sb.append(System.getProperty("os.arch"));
        StringBuilder cacheDirectoryName = new StringBuilder();
        // hash returns the checksum as a decimal string, so the directory name is "classcache-"
        // followed by digits.
        cacheDirectoryName.append("classcache-").append(hash(sb.toString().getBytes()));
        if (cacheDir != null) {
          cacheDirectoryTmp = new File(cacheDir, cacheDirectoryName.toString())
              .getAbsoluteFile();
        } else {
          cacheDirectoryTmp = TempIntegrationFactory.getInstance().getTempDir(cacheDirectoryName.toString());
        }

        // A directory that is missing and cannot be created, or that is not a readable and
        // writable directory, leaves cacheDirectory null and so disables caching.
        if (!cacheDirectoryTmp.exists() && !cacheDirectoryTmp.mkdirs()) {
          cacheDirectoryTmp = null;
        } else if (!(cacheDirectoryTmp.isDirectory() && cacheDirectoryTmp.canRead() && cacheDirectoryTmp.canWrite())) {
          cacheDirectoryTmp = null;
        }
      } catch (Throwable t) {
        // Ignore any problems
        cacheDirectoryTmp = null;
      }
    }
    cacheDirectory = cacheDirectoryTmp;

    enabled = rebelSettingCached && (cacheDirectory != null);
    // Aggressive mode can only be true when caching is enabled.
    aggressive = enabled && ConfigProperties.getBoolean("rebel.aggresive.caching", true);
  }

  /**
   * Declared after the static block because static initializers run in textual order and the
   * constructor reads enabled.
   */
  private static final ClassCache2 INSTANCE = new ClassCache2();

  final LinkedBlockingQueue<String> pendingWrites = new LinkedBlockingQueue<String>();
  final Map<String, byte[]> pendingBytes = Collections.synchronizedMap(new DefaultHashMap<String, byte[]>());

  final CacheStore store;

  /**
   * If ClassCache.open returns null, no writer thread starts and store stays null, so isUsable is
   * false and lookup and store do nothing.
   */
  private ClassCache2() {
    ClassCache cc = null;
    if (enabled) {
      cc = ClassCache.open();
      if (cc != null) {
        new CacheWriterThread(this, "rebel-cache-writer").start();
      }
    }
    store = cc;
  }

  public static ClassCache2 getInstance() {
    return INSTANCE;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isAggressive() {
    return aggressive;
  }

  public static boolean isCacheDirUnset() {
    return cacheDirUnset;
  }

  /**
   * Parts are joined with no separator: for example, if getSuffix returned "-m", name "a.Foo" with
   * sign "123" gives "a.Foo-m123".
   */
  private static String buildKey(String name, String sign, ModuleSuffix suffix) {
    StringBuilder key = new StringBuilder();
    key.append(name).append(suffix.getSuffix()).append(sign);
    return key.toString();
  }

  private boolean isUsable() {
    return isEnabled() && store != null;
  }

  /**
   * Returns null when the cache is unusable or holds nothing for this name, suffix and source
   * checksum, so edited source bytes miss.
   */
  public ResourceData lookup(String name, byte[] code, ModuleSuffix suffix) {
    if (!isUsable()) {
      return null;
    }

    PerfTimer timer = PerfTimer.createStopWatch("cdc#getBytes");
    try {
      String key = buildKey(name, hash(code), suffix);

      NamedLock lock = lockFor(key);
      try {

        byte[] dstCodeBytes = readCachedBytes(key);
        if (dstCodeBytes == null) {
          return null;
        }

        return new ResourceData(dstCodeBytes, suffix);

      } finally {
        lock.unlock();
      }
    } finally {
      if (timer != null) timer.stop();
    }
  }

  private byte[] readCachedBytes(String key) {
    // Bytes still waiting for the writer thread are returned as a copy, so the caller cannot alter
    // the buffer that will be written.
    byte[] result = pendingBytes.get(key);
    if (result != null) {
      return result.clone();
    }

    // An IOException from the store is logged and treated as a miss.
    try {
      byte[] bytes = loadBytes(key);
      if (bytes == null) {
        return null;
      }
      return bytes;
    } catch (IOException e) {
      log.error(e);
    }
    return null;
  }

  /**
   * Does nothing when the cache is unusable.
   */
  public void store(String name, byte[] srcCodeBytes, byte[] dstCodeBytes, ModuleSuffix suffix) {
    if (!isUsable()) {
      return;
    }

    PerfTimer timer = PerfTimer.createStopWatch("cdc#putBytes");
    try {
      String key = buildKey(name, hash(srcCodeBytes), suffix);

      NamedLock lock = lockFor(key);
      try {
        // Pending writes are grouped by key and group is locked
        // during pending write map update
        pendingBytes.put(key, dstCodeBytes);
        // Storing the same key twice before it is written queues it twice; the writer thread finds
        // no bytes on the second take and skips it.
        pendingWrites.add(key);
      } finally {
        lock.unlock();
      }
    } finally {
      if (timer != null) timer.stop();
    }
  }

  private byte[] loadBytes(String key) throws IOException {
    // Under a security manager, the read goes through CacheReadAction; an IOException cause is
    // rethrown as is and any other cause is wrapped in a RuntimeException.
    if (System.getSecurityManager() != null) {
      try {
        return SecurityController.<byte[]>doWithoutSecurityManager(new CacheReadAction(this, key));
      } catch (PrivilegedActionException e) {
        Throwable sourceException = e.getCause();
        if (sourceException instanceof IOException) {
          throw (IOException) sourceException;
        } else {
          throw new RuntimeException(e); //Wraps around any other exception
        }
      }
    } else {
      return store.read(key);
    }
  }

  /**
   * Called from CacheWriterThread; it unwraps failures the same way loadBytes does.
   */
  final void writeBytes(String key, byte[] dstCodeBytes) throws IOException {
    if (System.getSecurityManager() != null) {
      try {
        SecurityController.doWithoutSecurityManager(new CacheWriteAction(this, key, dstCodeBytes));
      } catch (PrivilegedActionException e) {
        Throwable sourceException = e.getCause();
        if (sourceException instanceof IOException) {
          throw (IOException) sourceException;
        } else {
          throw new RuntimeException(e); // Wraps around any other exception
        }
      }
    } else {
      store.write(key, dstCodeBytes);
    }
  }

  /**
   * Checksums the whole array with Adler32; a null array throws NullPointerException at
   * code.length.
   */
  public static String hash(byte[] code) {
    PerfTimer timer = PerfTimer.createStopWatch("cdc#hash");
    try {
      Checksum classChecksum = new Adler32();
      classChecksum.update(code, 0, code.length);
      long checksum = classChecksum.getValue();
      return String.valueOf(checksum);
    } finally {
      if (timer != null) timer.stop();
    }
  }

  /**
   * Returns the lock already held, so each caller must unlock it in a finally block.
   */
  static NamedLock lockFor(String key) {
    NamedLock lock = NamedLock.acquire(key);
    lock.lock();
    return lock;
  }
}
