package org.springframework.beans;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class directories that classpath scanning of one factory went through (the scanner's
 * integration fills the map), with the newest class file time seen in each, so that
 * BeansRescanner can tell when a class was added.
 */
public class ScannedClassManager {

  final Map dirs = new HashMap();

  /**
   * True when a class file in a scanned directory is newer than when it was last looked at; the
   * new times are remembered.
   */
  public synchronized boolean isDirty() {
    boolean dirty = false;
    for (Iterator it = dirs.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      long newest = newestClassFile((File) e.getKey());
      if (newest > ((Long) e.getValue()).longValue()) {
        e.setValue(Long.valueOf(newest));
        dirty = true;
      }
    }
    return dirty;
  }

  public synchronized void destroy() {
    dirs.clear();
  }

  private static long newestClassFile(File dir) {
    long newest = 0;
    File[] files = dir.listFiles();
    if (files == null) {
      return newest;
    }
    for (int i = 0; i < files.length; i++) {
      long t = files[i].isDirectory() ? newestClassFile(files[i])
          : files[i].getName().endsWith(".class") ? files[i].lastModified() : 0;
      newest = Math.max(newest, t);
    }
    return newest;
  }
}
