/*
 * Keeps, per directory and case mode, a lazily built index of the paths under that directory, so
 * lookups can answer EXISTS or DOES_NOT_EXIST without touching the disk. Instances are shared
 * through a static map of weak references, so a cache lives only while some caller holds it. A
 * recursive file listener registered on the directory calls evict on changes, which drops the
 * index. The next checkPath rebuilds it through getFileIndex once the check interval has passed
 * since the last eviction. When watching cannot start or the feature flags are off, checkPath
 * answers UNKNOWN and the caller has to go to the filesystem.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * <p>
 * Caches the status of a resource being missing or existing in a directory.
 * </p>
 * <p>
 * Instead of polling the filesystem again we have a listener that resets the
 * cache for directories where changes were made.
 * </p>
 */
class DirectoryCache {
  static final CoreLogger LOG = CoreLogger.getLogger("Core-Virtual");
  /**
   * Values are weak so an unused cache can be collected; a cleared reference is replaced on the
   * next getInstance call, and the stale map entry stays until then.
   */
  private static final Map<CacheKey, WeakReference<DirectoryCache>> CACHES =
    new HashMap<CacheKey, WeakReference<DirectoryCache>>();
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  /**
   * Time of the last eviction in milliseconds; e.g. evicted at 1000 with an interval of 3000, no
   * rebuild happens before 4001.
   */
  private volatile long lastEvicted = 0;
  final File dir;
  final boolean caseSensitive;
  private PathIndex fileIndex;
  private FileEventListener listener;
  final AtomicBoolean watching = new AtomicBoolean();
  volatile boolean broken;

  /**
   * Returns instance of DirectoryCache.
   */
  static synchronized DirectoryCache getInstance(File dir, boolean caseSensitive) {
    CacheKey key = new CacheKey(dir, caseSensitive);

    DirectoryCache result = null;
    WeakReference<DirectoryCache> ref = CACHES.get(key);
    if (ref != null) {
      // The referent may already have been collected, which leaves null and forces a fresh
      // instance.
      result = ref.get();
    }
    if (result == null) {
      result = new DirectoryCache(dir, caseSensitive);
      CACHES.put(key, new WeakReference<DirectoryCache>(result));
    }
    return result;
  }


  private DirectoryCache(File dir, boolean caseSensitive) {
    this.dir = dir;
    this.caseSensitive = caseSensitive;
    // Watching starts eagerly only when a cache flag is on and the resource integration is
    // enabled.
    if (RebelConfig.isEnableTestHacks() || RebelConfig.isResourceCache()) {
      if (ResourceIntegrationFactory.getInstance().isEnabled()) {
        startWatching();
      }
    }
  }

  boolean isCaseSensitive() {
    return caseSensitive;
  }

  private void startWatching() {
    // Start listening for change events
    if (!watching.compareAndSet(false, true)) return;

    // The compareAndSet above lets only one caller try to register; a failed registration marks
    // the cache broken, which stops getFileIndex from trying again.
    if (dir.exists()) {
      listener = new DirectoryCacheListener(this);
      if (!ResourceIntegrationFactory.getInstance().addFileListener(dir, WeakUtil.weak(listener))) {
        listener = null;
        broken = true;
      }
    } else {
      // A missing directory cannot be watched, so the flag is reset and a later getFileIndex call
      // retries.
      watching.set(false);
    }
  }

  private PathIndex getFileIndex() {
    if (!(RebelConfig.isEnableTestHacks() || RebelConfig.isResourceCache())) {
      return null;
    }

    // A broken or disabled watcher could leave the index stale, so no watching is attempted then.
    boolean startWatching = ResourceIntegrationFactory.getInstance().isEnabled() && !broken;
    if (startWatching) {
      startWatching();
    }

    synchronized (this) {
      // Without a watcher the index survives only when indexing and the resource cache are both
      // enabled; otherwise it is dropped and checkPath answers UNKNOWN.
      if (!startWatching && !(CacheConfig.isIndexingEnabled() && RebelConfig.isResourceCache())) {
        // Invalidate index
        evict();
        return null;
      }

      if (fileIndex == null && !CacheConfig.isIndexingEnabled()) {
        return null;
      }

      PathIndex result = null;
      if (fileIndex != null) result = fileIndex;
      // Check for rebuild
      if (result == null && CacheConfig.isIndexingEnabled()
          && lastEvicted + CHECK_INTERVAL < System.currentTimeMillis()
          && dir.exists()) {
        // buildFileIndex returns null on IOException, which leaves fileIndex null so the next call
        // tries again.
        result = buildFileIndex(dir);
        fileIndex = result;
      }
      return result;
    }
  }

  private DirectoryFileIndex buildFileIndex(File dir) {
    LOG.debug("Building cache for '{}'.", dir);
    StopWatch timer = PerfTimer.start("Dir.createResourceDirCache");
    try {
      return new DirectoryFileIndex(this, dir);
    } catch (IOException ioe) {
      LOG.warn("Building dir cache for failed with: {}", ioe.getMessage(), ioe);
      return null;
    } finally {
      timer.stop();
    }
  }

  synchronized void evict() {
    if (fileIndex != null) {
      LOG.debug("Evict cache for '{}'.", dir);
    }
    // Index must be rebuilt
    fileIndex = null;
    // The recorded time throttles rebuilds in getFileIndex.
    lastEvicted = System.currentTimeMillis();
  }

  PathStatus checkPath(String path) {
    PathIndex index = getFileIndex();
    if (index == null) {
      return PathStatus.UNKNOWN;
    }
    PathStatus result = index.lookup(path);
    return result;
  }

  /**
   * Collapses repeating sequences of <code>/</code> characters to single
   * slashes.
   */
  private static String collapseSlashes(String path) {
    StringBuilder sb = new StringBuilder(path.length());
    // The path must be non-empty, since charAt(0) throws on an empty string; e.g. 'a//b///c'
    // becomes 'a/b/c'.
    char lastChar = path.charAt(0);
    sb.append(lastChar);
    for (int i = 1; i < path.length(); i++) {
      char c = path.charAt(i);
      // lastChar advances only on appended characters, so every slash in a run is compared against
      // the first one.
      if (!(lastChar == '/' && c == '/')) {
        sb.append(c);
        lastChar = c;
      }
    }
    return sb.toString();
  }

  /**
   * Normalizes input path for matching against cached paths.
   */
  static String normalize(String path) {
    return collapseSlashes(path);
  }
}
