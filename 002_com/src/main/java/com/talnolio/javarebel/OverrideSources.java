/*
 * Collects override directories added at runtime and turns the current list into one combined
 * archive source.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Keeps the registered override directories and builds the override source from them. */
public final class OverrideSources {

  private static final Logger2 log = Logger2.getLogger("Core");

  public static ArchiveResourceSource createOverrideSource() {
    ArchiveResourceSource rtr = null;
    // A snapshot taken under the class lock, so directories added later are not seen by this call.
    File[] dirs = getOverrideDirs();
    if (dirs != null) {
      Collection sources = new ArrayList();
      for (int i = 0; i < dirs.length; i++) {
        sources.add(SourceCache.getDirectory(dirs[i]));
      }
      // No directories give null, one gives its directory source unwrapped, and several are
      // searched in registration order.
      rtr = MultiUrlResourceSource.combine(sources);
    }
    if (rtr != null && log.isInfoEnabled()) {
      log.info("Found override source (\"rebel.dirs\"): " + rtr);
    }

    return rtr;
  }

  private static List<File> overrideDirs = new ArrayList<File>();
  
  /**
   * Synchronized together with getOverrideDirs, because both use the same list.
   */
  public static synchronized void addOverrideDir(File dir) {
    overrideDirs.add(dir);
  }
  
  static synchronized File[] getOverrideDirs() {
    return overrideDirs.toArray(new File[0]);
  }
  
}
