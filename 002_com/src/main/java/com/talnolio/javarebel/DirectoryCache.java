/*
 * Shares one index of a directory's paths per directory and case mode, and answers existence
 * lookups from it. getInstance hands out instances through a static map of weak references, so a
 * cache that no source holds can be collected and rebuilt later. lookup goes through getIndex.
 * getIndex may register a CacheFileListener and drops the index when watching is unavailable and
 * the rate is low. It rebuilds the index lazily, only at a high request rate and only once
 * checkInterval has passed since the last eviction. The listener and DirectorySource2 call evict,
 * which clears the index and stamps the eviction time.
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
 * Caches which files and sub dirs exist in a directory.
 * File events evict the cache.
 */
class DirectoryCache {
    static final Logger2 log = Logger2.getLogger("Core-Virtual");

    /**
     * When a referent has been collected, getInstance finds a cleared reference and replaces the
     * entry with a fresh cache.
     */
    private static final Map<CacheKey, WeakReference<DirectoryCache>> instances =
            new HashMap<CacheKey, WeakReference<DirectoryCache>>();

    /**
     * Read once for all caches and compared against System.currentTimeMillis, so it acts as
     * milliseconds.
     */
    private static final int checkInterval = ConfigurationFactory.getInstance().getCheckInterval();

    private volatile long lastEvictTime = 0L;

    final File dir;

    private final boolean caseSensitive;
    private DirectoryIndex index;
    private FileEventListener listener;
    /**
     * True while a listener is registered or registration is under way; compareAndSet in
     * startWatching lets only one caller register.
     */
    final AtomicBoolean watching = new AtomicBoolean();
    /**
     * Once set, getIndex stops trying to watch, and the index survives only under the high-rate
     * rule with the resource cache enabled.
     */
    volatile boolean watcherFailed;


    /**
     * Synchronized on the class, so concurrent callers asking for the same key get the same
     * instance.
     */
    static synchronized DirectoryCache getInstance(File dir, boolean caseSensitive) {
        CacheKey key = new CacheKey(dir, caseSensitive);
        DirectoryCache pathCache = null;
        WeakReference<DirectoryCache> ref = instances.get(key);
        if (ref != null) {
            pathCache = ref.get();
        }
        if (pathCache == null) {
            pathCache = new DirectoryCache(dir, caseSensitive);
            instances.put(key, new WeakReference<DirectoryCache>(pathCache));
        }
        return pathCache;
    }

    private DirectoryCache(File dir, boolean caseSensitive) {
        this.dir = dir;
        this.caseSensitive = caseSensitive;
        if ((PluginConfig.isEnableTestHacks() || PluginConfig.isResourceCache()) && ResourceIntegrationFactory.getInstance().isEnabled()) {
            // Start watching for directory changes to evict the cache.
            startWatching();
        }
    }

    boolean isCaseSensitive() {
        return caseSensitive;
    }

    private void startWatching() {
        // Returns at once when the flag was already true, so repeated calls from getIndex register
        // at most one listener.
        if (!watching.compareAndSet(false, true)) {
            return;
        }
        // Listen to events only for existing dir.
        if (dir.exists()) {
            listener = new CacheFileListener(this);
            if (!ResourceIntegrationFactory.getInstance().addFileListener(dir, WeakUtil.weak(listener))) {
                // Listener could not be registered.
                listener = null;
                watcherFailed = true;
            }
        } else {
            // Nothing is watched yet; a later call registers once the dir exists.
            watching.set(false);
        }
    }

    private DirectoryIndex getIndex() {
        if (!PluginConfig.isEnableTestHacks() && !PluginConfig.isResourceCache()) {
            return null;
        }
		
        // Evaluated outside the lock; startWatching guards itself with the atomic flag.
        boolean watchingEnabled = ResourceIntegrationFactory.getInstance().isEnabled() && !watcherFailed;
        if (watchingEnabled) {
            startWatching();
        }
        synchronized (this) {
            // Without watching, the index is only kept on high rates.
            if (!watchingEnabled && (!RateEstimator.isHighRate() || !PluginConfig.isResourceCache())) {
                evict();
                return null;
            }
            DirectoryIndex current = index;

            // setup index on high rates and up to check intervals
            if (current == null && RateEstimator.isHighRate() && lastEvictTime + checkInterval < System.currentTimeMillis()) {
                // if the dir doesn't exist, just leave the path cache null, will be initialized when needed
                if (dir.exists()) {
                    current = buildIndex(dir);
                    index = current;
                }
            }
            return current;
        }
    }

    /**
     * Returns null when the walk throws IOException, so index stays unset and a later getIndex
     * call tries again.
     */
    private DirectoryIndex buildIndex(File dir) {
        log.info("Building cache for '{}'.", dir);
        StopWatch sw = PerfTimer.start("Dir.createResourceDirCache");
        try {
            return new DirectoryIndex(dir, caseSensitive);
        } catch (IOException e) {
            log.warn("Building dir cache for failed with: {}", new Object[] {e.getMessage(), e});
        } finally {
            sw.stop();
        }
        return null;
    }

    /**
     * Clear cache. Called on resource modification.
     */
    synchronized void evict() {
        if (index != null) {
            log.info("Evict cache for '{}'.", dir);
        }
        index = null;
        // The stamp makes getIndex wait checkInterval before rebuilding, so a run of file events
        // does not trigger a walk for each one.
        lastEvictTime = System.currentTimeMillis();
    }

    /**
     * UNKNOWN means no index is available; DirectorySource2.findFile then falls back to the file
     * system.
     */
    PathState lookup(String path) {
        final DirectoryIndex currentIndex = getIndex();
        if (currentIndex == null) {
            return PathState.UNKNOWN;
        }
        return currentIndex.lookupPath(path);
    }


    // Collapses runs of '/' into a single slash.
    static StringBuilder normalizeSlashes(String path) {
        // Example: "a//b///c" becomes "a/b/c", and a leading "//" becomes "/"; prev starts as '?'
        // so the first slash is always kept.
        StringBuilder sb = new StringBuilder(path.length());
        char prev = '?';
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (prev != '/' || ch != '/') {
                sb.append(ch);
                prev = ch;
            }
        }
        return sb;
    }
}
