/*
 * Persists transformed class bytes on disk, keyed by class name, a 32-bit hash of the original
 * bytes and a storage mode, so unchanged input can reuse earlier output. The static initializer
 * picks a directory named after a hash of plugin, JVM and OS properties, and enables the cache
 * only if that directory is usable. store puts bytes into pending and queues the key, startWriter
 * hands this cache to a daemon writer thread, and flushEntry moves the bytes for a key from
 * pending to disk. readEntry looks in pending before disk, and reads, stores and flushes of one
 * key each run under that key's KeyLock.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassPathUtil;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.DiskClassCache;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.NativeMessDetector;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.PluginConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;

public final class ClassCache {

    private static final Logger2 log = Logger2.getLogger("ClassCache");

    private static final boolean enabled;

    private static final String cacheRoot = RebelFlags.getClassCacheDir();

    private static final File cacheDir;

    private static final ClassCache instance;

    /**
     * Keys stored but possibly not yet flushed; a key stored twice is queued twice, and the second
     * flushEntry finds nothing in pending and writes nothing.
     */
    final LinkedBlockingQueue<CacheKey> writeQueue = new LinkedBlockingQueue<CacheKey>();

    private final Map<CacheKey, byte[]> pending = Collections.synchronizedMap(new DefaultHashMap<CacheKey, byte[]>());

    private final DiskClassCache<CacheKey> store;

    static {
        File dir = null;
        boolean classCacheEnabled = RebelFlags.isClassCacheEnabled();
        if (classCacheEnabled) {
            try {
                // base class cache location on information about jvm and options
                String key = ClassCache.class.getName()
                        + PluginConfig.getImplementationTitle()
                        + PluginConfig.getSpecificationVersion()
                        + PluginConfig.getImplementationVersion()
                        + System.getProperty("java.runtime.version")
                        + System.getProperty("java.vm.name")
                        + System.getProperty("java.vm.info")
                        + System.getProperty("os.arch")
                        + RebelFlags.isRedefineClass()
                        + NativeMessDetector.isMessy();
                // Any change in these properties yields a different hash and so a fresh directory,
                // keeping entries from other runtimes apart.
                String dirName = "classcache-" + hash(key.getBytes());
                if (cacheRoot != null) {
                    dir = new File(cacheRoot, dirName).getAbsoluteFile();
                } else {
                    dir = TempIntegrationFactory.getInstance().getTempDir(dirName);
                }

                // A directory that cannot be created, read or written leaves dir null, which makes
                // enabled false below.
                if (!dir.exists() && !dir.mkdirs()) {
                    dir = null;
                } else if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                    dir = null;
                }
            } catch (Throwable t) {
                // Failures here are logged and only disable the cache instead of failing class
                // initialization.
                log.error("Failed to initialize class definition cache", t);
                dir = null;
            }
        }
        cacheDir = dir;
        enabled = classCacheEnabled && cacheDir != null;

        // Created last because the constructor reads enabled and cacheDir, which must already be
        // assigned.
        instance = new ClassCache();
    }

    private ClassCache() {
        // A null from open leaves store null, so isUsable stays false and nothing is read or
        // queued.
        DiskClassCache<CacheKey> diskCache =
            isEnabled() ? DiskClassCache.<CacheKey> open("cdc", cacheDir, new CacheKeyConverter()) : null;
        if (diskCache != null) {
            log.info("Using class definition cache from {}", cacheDir);
            startWriter();
        } else {
            log.warn("Class definition cache disable and not used from {}", cacheDir);
        }
        this.store = diskCache;
    }

    private void startWriter() {
        Thread thread = new Thread(new CacheWriter(this), "rebel-cache-writer");
        thread.setDaemon(true);
        // Daemon, so it does not keep the JVM alive; the null context loader keeps it from holding
        // the creating thread's loader.
        thread.setContextClassLoader(null);
        thread.start();
    }

    void flushEntry(CacheKey key) {
        try {
            KeyLock lock = lockKey(key);

            StopWatch sw = PerfTimer.start("cdc#writeBytes");
            try {
                // The bytes are removed before saving, so after a failed write the error is logged
                // and the bytes are gone from pending too.
                byte[] bytes = pending.remove(key);
                if (bytes != null) {
                    saveBytes(key, bytes);
                }
            } finally {
                sw.stop();
                lock.unlock();
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    public static ClassCache getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static CacheKey newKey(String name, int hash, StorageMode mode) {
        return new CacheKey(name, hash, mode);
    }

    private boolean isUsable() {
        return isEnabled() && store != null;
    }

    public ClassBytes load(String className, byte[] originalBytes, StorageMode mode) {
        // Hashing the original rather than the transformed bytes lets the same input find the
        // entry that store made for it.
        return readEntry(newKey(className, hash(originalBytes), mode));
    }

    public ClassBytes readEntry(CacheKey key) {
        if (isUsable() && key != null) {
            StopWatch sw = PerfTimer.start("cdc#getBytes");
            try {
                KeyLock lock = lockKey(key);
                try {
                    final byte[] bytes = readBytes(key);
                    if (bytes == null) {
                        return null;
                    }
                    return new ClassBytes(key, bytes);
                } finally {
                    lock.unlock();
                }
            } finally {
                sw.stop();
            }
        }

        return null;
    }

    private byte[] readBytes(CacheKey key) {
        byte[] bytes = pending.get(key);
        if (bytes != null) {
            // Pending bytes are cloned so callers cannot change the array that is still waiting to
            // be written.
            return bytes.clone();
        }

        try {
            bytes = loadBytes(key);
            if (bytes == null) {
                return null;
            }

            return bytes;
        } catch (IOException e) {
            log.error(e);
        }

        return null;
    }

    public CacheKey store(String name, byte[] originalBytes, byte[] bytes, StorageMode mode) {
        if (!isUsable()) {
            return null;
        }

        StopWatch sw = PerfTimer.start("cdc#putBytes");
        try {
            CacheKey key = newKey(name, hash(originalBytes), mode);

            KeyLock lock = lockKey(key);
            try {
                // Both steps run under the key lock, so a flushEntry for this key waits until the
                // bytes are in pending.
                pending.put(key, bytes);
                writeQueue.add(key);

                return key;
            } finally {
                lock.unlock();
            }
        } finally {
            sw.stop();
        }
    }

    private byte[] loadBytes(CacheKey key) throws IOException {
        return store.get(key);
    }

    private void saveBytes(CacheKey key, byte[] bytes) throws IOException {
        store.put(key, bytes);
    }

    private static int hash(final byte[] bytes) {
        StopWatch sw = PerfTimer.start("cdc#hash");
        try {
            return ClassPathUtil.hash32(bytes);
        } finally {
            sw.stop();
        }
    }

    private static KeyLock lockKey(CacheKey key) {
        // acquireFor counts this caller before it blocks in acquire, so the lock entry stays
        // mapped while threads wait on it.
        KeyLock l = KeyLock.acquireFor(key);
        l.acquire();
        return l;
    }

}
