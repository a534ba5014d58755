/*
 * Static caches that hand out shared source objects per file and settings. Each getter builds a
 * key and looks it up while holding a lock on that cache's own map. It creates and stores a new
 * source when none is cached or the weakly held one was collected. Because entries are
 * WeakReferences, a cached source lives only while some caller holds it, and keys of collected
 * sources stay in the map until the next request for that key overwrites them.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SourceCache {
  
  private static final Map<String, Reference<DirRebelSource>> sourceCache = new HashMap<String, Reference<DirRebelSource>>();
  private static final Map<String, Reference<JarSource>> jarCache = new HashMap<String, Reference<JarSource>>();
  private static final Map<String, Reference<WarDirSource>> warDirCache = new HashMap<String, Reference<WarDirSource>>();
  private static final Map<String, Reference<LiveWarFileSource>> liveWarFileCache = new HashMap<String, Reference<LiveWarFileSource>>();
  
  public static DirRebelSource getDirSource(File dir) {
    return getDirSource(dir, null);
  }
  
  /**
   * The check and the creation happen in one synchronized block, so concurrent callers with the
   * same key get the same instance.
   */
  public static DirRebelSource getDirSource(File dir, PathFilter pathFilter) {
    String cacheKey = cacheKeyFor(dir, pathFilter);
    DirRebelSource source = null;
    synchronized (sourceCache) {
      Reference<DirRebelSource> ref = sourceCache.get(cacheKey);
      if (ref != null) {
        source = ref.get();
      }
      if (source == null) {
        // Construction runs while the cache lock is held, so other lookups on this map wait for
        // it.
        source = new DirRebelSource(dir, pathFilter);
        sourceCache.put(cacheKey, new WeakReference<DirRebelSource>(source));
      }
    }
    return source;
  }
  
  public static JarSource getJarSource(File file) {
    return getJarSource(file, null);
  }
  
  public static JarSource getJarSource(File file, PathFilter pathFilter) {
    String cacheKey = cacheKeyFor(file, pathFilter);
    JarSource source = null;
    synchronized (jarCache) {
      Reference<JarSource> ref = jarCache.get(cacheKey);
      if (ref != null) {
        source = ref.get();
      }
      if (source == null) {
        source = new JarSource(file, pathFilter);
        jarCache.put(cacheKey, new WeakReference<JarSource>(source));
      }
    }
    return source;
  }
  
  public static WarDirSource getWarDirSource(File dir, boolean loadJars) {
    String cacheKey = warCacheKeyFor(dir, loadJars);
    WarDirSource source = null;
    synchronized (warDirCache) {
      Reference<WarDirSource> ref = warDirCache.get(cacheKey);
      if (ref != null) {
        source = ref.get();
      }
      if (source == null) {
        source = new WarDirSource(dir, loadJars);
        warDirCache.put(cacheKey, new WeakReference<WarDirSource>(source));
      }
    }
    return source;
  }
  
  public static LiveWarFileSource getLiveWarFileSource(File file, boolean loadJars) {
    String cacheKey = warCacheKeyFor(file, loadJars);
    LiveWarFileSource source = null;
    synchronized (liveWarFileCache) {
      Reference<LiveWarFileSource> ref = liveWarFileCache.get(cacheKey);
      if (ref != null) {
        source = ref.get();
      }
      if (source == null) {
        // The LiveWarFileSource constructor extracts the WAR, so this lock is held for the whole
        // extraction.
        source = new LiveWarFileSource(file, loadJars);
        liveWarFileCache.put(cacheKey, new WeakReference<LiveWarFileSource>(source));
      }
    }
    return source;
  }
  
  /**
   * The key is the path as given, not canonicalised, so different spellings of one directory get
   * separate sources. A filter other than the default is appended after a space using its
   * toString, for example "lib/a.jar" plus a filter gives "lib/a.jar <filter>".
   */
  private static String cacheKeyFor(File dir, PathFilter pathFilter) {
    String cacheKey = dir.getPath();
    if (pathFilter != null && !PathFilters.DEFAULT.equals(pathFilter)) {
      cacheKey = cacheKey + " " + pathFilter;
    }
    return cacheKey;
  }
  
  /**
   * The key is the path, a space, then the flag, e.g. "app.war true". The same WAR with and
   * without jars is therefore cached separately.
   */
  private static String warCacheKeyFor(File dir, boolean loadJars) {
    String cacheKey = dir.getPath()+' '+loadJars;
    return cacheKey;
  }
  
}
