/*
 * Keeps transformed class bytes on disk, keyed by class name, a 32-bit hash of the original bytes
 * and a scope. Static setup decides once whether the cache is on and picks a directory unique to
 * the runtime and environment. The single instance opens the file store only when the cache is on.
 * put stages bytes in pendingBytes and queues the key, a daemon CacheWriter thread drains the
 * queue, and writeEntry moves one staged entry to disk. Reads check staged bytes before disk, and
 * a per-key KeyLock orders put, load and write for the same key.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ClassPathUtils;
import com.talnolio.javarebel.EnvironmentFingerprint;
import com.talnolio.javarebel.FileStore;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.JvmVersion;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.DefaultHashMap;
import com.talnolio.javarebel.RebelSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;

public final class ClassDefinitionCache {

    private static final Logger2 log = Logger2.getLogger("ClassCache");

    private static final boolean enabled;
    private static final String configuredDir = RebelFlags.getClassCacheDir();
    private static final File cacheDir;
    private static final ClassDefinitionCache instance;

    static {
        File dir = null;
        boolean e = RebelFlags.isClassCacheEnabled();

        if (e) {
            try {
                // Hashing the product home and versions, JVM and OS details and the environment
                // fingerprint gives each distinct setup its own directory, so entries from
                // different runtimes are not mixed.
                String dirId = "classcache-" + hash(
                        (
                                ClassDefinitionCache.class.getName() +

                                        RebelSettings.getRebelHome() +

                                        RebelSettings.getSpecificationVersion2() +
                                        RebelSettings.getImplementationVersion2() +

                                        System.getProperty("java.runtime.version") +
                                        System.getProperty("java.vm.name") +
                                        System.getProperty("java.vm.info") +
                                        System.getProperty("os.arch") +

                                        JvmVersion.getFingerprint() +

                                        EnvironmentFingerprint.compute()
                        ).getBytes()
                );

                dir = configuredDir != null ? new File(configuredDir, dirId).getAbsoluteFile() : TempIntegrationFactory.getInstance().getTempDir(dirId);

                // A directory that can't be created, or isn't a readable and writable directory,
                // turns the cache off instead of failing.
                if (!dir.exists() && !dir.mkdirs()) {
                    dir = null;
                } else if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                    dir = null;
                }
            } catch (Throwable exception) {
                log.error("Failed to initialize class definition cache", exception);
                dir = null;
            }
        }

        // These assignments run after the directory checks and before the instance is built,
        // because the constructor reads isEnabled and cacheDir.
        cacheDir = dir;
        enabled = e && cacheDir != null;
        instance = new ClassDefinitionCache();
    }

    private final FileStore<CacheKey> storage;

    final LinkedBlockingQueue<CacheKey> writeQueue = new LinkedBlockingQueue<CacheKey>();
    /**
     * Bytes accepted by put but not yet on disk, served to readers until writeEntry removes them.
     */
    private final Map<CacheKey, byte[]> pendingBytes = Collections.synchronizedMap(new DefaultHashMap<CacheKey, byte[]>());

    private ClassDefinitionCache() {
        // Storage stays null when the cache is disabled, and isUsable then makes lookups and puts
        // return null.
        FileStore<CacheKey> s = isEnabled() ? FileStore.open("cdc", cacheDir, new CacheKeySerializer()) : null;

        if (s != null) {
            log.debug("Using class definition cache from {}", cacheDir);
            startWriter();
        } else {
            log.info("Class definition cache disable and not used from {}", cacheDir);
        }

        storage = s;
    }

    private void startWriter() {
        Thread writer = new Thread(new CacheWriter(this), "rebel-cache-writer");
        // A daemon thread doesn't keep the JVM alive, and with no context class loader the thread
        // holds no reference to one.
        writer.setDaemon(true);
        writer.setContextClassLoader(null);
        writer.start();
    }

    /**
     * Removes the staged bytes and writes them while holding the key's lock, so a reader of that
     * key waits for the write instead of finding the entry in neither place mid-move. If the same
     * key was queued twice, the second call finds nothing staged and writes nothing. An I/O
     * failure is logged and those bytes are dropped.
     */
    void writeEntry(CacheKey key) {
        try {
            KeyLock lock = lockKey(key);
            StopWatch sw = PerfTimer.start("cdc#writeBytes");

            try {
                byte[] bytes = pendingBytes.remove(key);
                if (bytes != null) {
                    writeStored(key, bytes);
                }
            } finally {
                sw.stop();
                lock.unlock();
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    public static ClassDefinitionCache getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static CacheKey createKey(String className, int classHash, CacheScope scope) {
        return new CacheKey(className, classHash, scope);
    }

    private boolean isUsable() {
        return isEnabled() && storage != null;
    }

    /**
     * The key's version is the hash of the original class bytes, so changed bytes under the same
     * class name miss.
     */
    public ClassBytes lookup(String className, byte[] classBytes, CacheScope scope) {
        return loadEntry(createKey(className, hash(classBytes), scope));
    }

    public ClassBytes loadEntry(CacheKey key) {
        if (!isUsable() || key == null) {
            return null;
        }

        StopWatch sw = PerfTimer.start("cdc#getBytes");
        try {
            KeyLock lock = lockKey(key);

            try {
                byte[] cachedBytes = readBytes(key);

                if (cachedBytes == null) {
                    return null;
                }

                return new ClassBytes(key, cachedBytes);
            } finally {
                lock.unlock();
            }
        } finally {
            sw.stop();
        }
    }

    private byte[] readBytes(CacheKey key) {
        byte[] pending = pendingBytes.get(key);

        if (pending != null) {
            // Returns a copy, so a caller that changes the array can't alter the bytes still
            // waiting to be written.
            return pending.clone();
        }

        try {
            byte[] ret = readStored(key);
            if (ret == null) {
                return null;
            }
            return ret;
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Hashes classBytes for the key but stores cacheBytes. The write to disk happens later on the
     * writer thread; until then, lookups of the key are served from pendingBytes. A second put for
     * the same key before the write replaces the staged bytes.
     */
    public CacheKey put(String className, byte[] classBytes, byte[] cacheBytes, CacheScope scope) {
        if (!isUsable()) {
            return null;
        }

        StopWatch sw = PerfTimer.start("cdc#putBytes");
        try {
            CacheKey key = createKey(className, hash(classBytes), scope);
            KeyLock lock = lockKey(key);

            try {
                pendingBytes.put(key, cacheBytes);
                writeQueue.add(key);
                return key;
            } finally {
                lock.unlock();
            }
        } finally {
            sw.stop();
        }
    }

    private byte[] readStored(CacheKey key) throws IOException {
        return storage.read(key);
    }

    private void writeStored(CacheKey key, byte[] bytes) throws IOException {
        storage.write(key, bytes);
    }

    private static int hash(byte[] bytes) {
        StopWatch sw = PerfTimer.start("cdc#hash");

        try {
            return ClassPathUtils.hash32(bytes);
        } finally {
            sw.stop();
        }
    }

    /**
     * KeyLock.acquire registers interest in the key and the blocking lock is taken afterwards;
     * each caller must call unlock exactly once.
     */
    private static KeyLock lockKey(CacheKey key) {
        KeyLock lock = KeyLock.acquire(key);
        lock.lock();
        return lock;
    }

}
