/*
 * Process-wide caches that hand out one shared source per file and configuration. Each of the four
 * kinds has its own map, which also serves as its lock. Values are weak references, so a source is
 * rebuilt once the earlier one has been garbage collected, and its key keeps pointing at the
 * cleared reference until it is overwritten. Lookup and creation happen in one synchronized block,
 * so concurrent callers with the same key get the same instance.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * ResoureSource cache indexed by original file.
 */
public class SourceCache {

  private static final Map fileSources = new HashMap();
  private static final Map jarSources = new HashMap();
  private static final Map dirSources = new HashMap();
  private static final Map warSources = new HashMap();

  public static DirRebelSource getFileSource(File file){
    return getFileSource(file, null);
  }

  public static DirRebelSource getFileSource(File file, PatternFilter filter){
    String key = keyFor(file, filter);
    DirRebelSource source = null;

    synchronized(fileSources){
      Reference ref = (Reference)fileSources.get(key);
      if(ref != null){
        source = (DirRebelSource)ref.get();
      }
      if(source == null){
        source = new DirRebelSource(file, filter);
        fileSources.put(key, new WeakReference(source));
      }
    }

    return source;
  }

  public static JarSource getJarSource(File file, PatternFilter filter){
    String key = keyFor(file, filter);
    JarSource copy = null;

    synchronized(jarSources){
      Reference ref = (Reference)jarSources.get(key);
      if(ref != null){
        copy = (JarSource)ref.get();
      }
      if(copy == null){
        copy = new JarSource(file, filter);
        jarSources.put(key, new WeakReference(copy));
      }
    }
    return copy;
  }

  public static WarDirSource getWarDirSource(File file, boolean jarsIncluded){
    String key = keyForFlag(file, jarsIncluded);
    WarDirSource copy = null;

    synchronized(dirSources){
      Reference ref = (Reference)dirSources.get(key);
      if(ref != null){
        copy = (WarDirSource)ref.get();
      }
      if(copy == null){
        copy = new WarDirSource(file, jarsIncluded);
        dirSources.put(key, new WeakReference(copy));
      }
    }
    return copy;
  }

  public static WarArchive getWarArchiveSource(File file, boolean jarsIncluded){
    String key = keyForFlag(file, jarsIncluded);
    WarArchive copy = null;

    synchronized(warSources){
      Reference ref = (Reference)warSources.get(key);
      if(ref != null){
        copy = (WarArchive)ref.get();
      }
      if(copy == null){
        copy = new WarArchive(file, jarsIncluded);
        warSources.put(key, new WeakReference(copy));
      }
    }
    return copy;
  }

  private static String keyFor(File file, PatternFilter filter){
    String key = file.getPath();
    // A null filter and IncludeAllFilter.INCLUDE_ALL give the same key, so whichever call comes
    // first decides which of the two the cached source was built with.
    if(filter != null && !IncludeAllFilter.INCLUDE_ALL.equals(filter)){
      // Other filters are told apart only by their toString text, so filters with the same text
      // share an entry.
      key += " " + filter;
    }
    return key;
  }

  private static String keyForFlag(File file, boolean jarIncluded){
    // For example, a directory "webapp" with jars included gives the key "webapp true".
    return file.getPath() + ' ' + jarIncluded;
  }

}
