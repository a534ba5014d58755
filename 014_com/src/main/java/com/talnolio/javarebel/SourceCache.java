/*
 * Hands out one shared source per file location and settings, creating it on first request. Four
 * static maps, one per source kind, hold weak references keyed by a string built from the path.
 * Each lookup locks its own map, reuses the cached source if it is still reachable, and otherwise
 * creates a new one and replaces the entry. Cleared references stay in their map until the same
 * key is requested again.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used when creating direct rebel sources.
 * Keeps weakly referenced sources per file.
 */
public class SourceCache {

  /**
   * Values are weak, so a source that nothing else uses can be collected, after which the next
   * request builds a fresh one.
   */
  private static final Map<String, Reference<DirectoryRebelSource>> dirCache =
    new HashMap<String, Reference<DirectoryRebelSource>>();
  private static final Map<String, Reference<JarSource>> jarCache =
    new HashMap<String, Reference<JarSource>>();
  private static final Map<String, Reference<WarDirSource>> warDirCache =
    new HashMap<String, Reference<WarDirSource>>();
  private static final Map<String, Reference<WarFileSource>> warCache =
    new HashMap<String, Reference<WarFileSource>>();


  public static DirectoryRebelSource forDir(final File dir) {
    return forDir(dir, null);
  }

  public static DirectoryRebelSource forDir(final File dir, PatternFilter matcher) {
    final String cacheKey = cacheKey(dir, matcher);
    DirectoryRebelSource src = null;
    // Lookup and creation happen under one lock, so concurrent callers with the same key get the
    // same instance.
    synchronized (dirCache) {
      Reference<DirectoryRebelSource> ref = dirCache.get(cacheKey);
      if (ref != null) {
        src = ref.get();
      }

      // Reached both for a key never seen and for one whose source has been collected.
      if (src == null) {
        src = new DirectoryRebelSource(dir, matcher);
        dirCache.put(cacheKey, new WeakReference<DirectoryRebelSource>(src));
      }
    }
    return src;
  }

  public static JarSource forJar(final File jarFile) {
    return forJar(jarFile, null);
  }

  public static JarSource forJar(final File jarFile, PatternFilter matcher) {
    final String cacheKey = cacheKey(jarFile, matcher);
    JarSource src = null;
    synchronized (jarCache) {
      Reference<JarSource> ref = jarCache.get(cacheKey);
      if (ref != null) {
        src = ref.get();
      }

      if (src == null) {
        src = new JarSource(jarFile, matcher);
        jarCache.put(cacheKey, new WeakReference<JarSource>(src));
      }
    }
    return src;
  }

  /**
   * Library scanning is part of the key: the same directory with includeLibs true and false yields
   * two separate sources.
   */
  public static WarDirSource forWarDir(final File dir, boolean includeLibs) {
    final String cacheKey = cacheKey(dir, includeLibs);
    WarDirSource src = null;
    synchronized (warDirCache) {
      Reference<WarDirSource> ref = warDirCache.get(cacheKey);
      if (ref != null) {
        src = ref.get();
      }

      if (src == null) {
        src = new WarDirSource(dir, includeLibs);
        warDirCache.put(cacheKey, new WeakReference<WarDirSource>(src));
      }
    }
    return src;
  }

  public static WarFileSource forWarArchive(final File warFile, boolean includeLibs) {
    final String cacheKey = cacheKey(warFile, includeLibs);
    WarFileSource src = null;
    synchronized (warCache) {
      Reference<WarFileSource> ref = warCache.get(cacheKey);
      if (ref != null) {
        src = ref.get();
      }

      if (src == null) {
        src = new WarFileSource(warFile, includeLibs);
        warCache.put(cacheKey, new WeakReference<WarFileSource>(src));
      }
    }
    return src;
  }

  /**
   * The key is the path as given, not canonical, so "a/../b" and "b" get separate sources. A null
   * matcher and IncludeAllFilter share a key; any other matcher adds its toString.
   */
  private static String cacheKey(File dir, PatternFilter matcher) {
    String cacheKey = dir.getPath();
    if (matcher != null && !IncludeAllFilter.INCLUDE_ALL.equals(matcher)) {
      cacheKey += " " + matcher;
    }
    return cacheKey;
  }

  private static String cacheKey(File dir, boolean includeLibs) {
    // For example, new File("app") with true gives the key "app true".
    return dir.getPath() + ' ' + includeLibs;
  }

}
