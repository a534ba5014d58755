/*
 * Tracks registered property files and tells each caller whether anything has changed since that
 * caller last asked. registerPropertyFile groups files by canonical parent directory and creates
 * one directory watcher per directory; each watcher accepts only the file names registered for it.
 * hasDirtyFiles polls every watcher and adds one to a shared dirty count for each directory that
 * reports changed paths. It then compares that count with the value stored for the caller. All of
 * this state sits in one shared instance.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;

public class HybrisPropertyReloader
{
  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  private static final HybrisPropertyReloader INSTANCE = new HybrisPropertyReloader();
  
  private final Map<File, SimpleWatcher> dirToWatcher = Collections.synchronizedMap(new HashMap<File, SimpleWatcher>());
  /**
   * Weak keys let a caller's entry disappear once nothing else refers to that caller.
   */
  private final Map<Object, Integer> dirtyTypes = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
  private volatile int dirtyCount = 0;

  public static HybrisPropertyReloader getInstance()
  {
    return INSTANCE;
  }

  public boolean hasDirtyFiles(Object caller)
  {
    synchronized (dirToWatcher)
    {
      for (Map.Entry<File, SimpleWatcher> e : dirToWatcher.entrySet())
      {
        Set<String> paths = e.getValue().getChangedPaths();
        if (!paths.isEmpty())
        {
          dirtyCount++;
          log.info("Detected change in monitored directory '{}', changed files: {} (dirty count {})", e.getKey(), paths, dirtyCount);
        }
      }
    }
    
    // A caller's first call only records the count and returns false. Example: stored 2, current 3
    // gives true. The next call with no new changes sees 3 and 3 and returns false.
    Integer prevCount = dirtyTypes.put(caller, dirtyCount);
    boolean isDirty = prevCount != null && prevCount != dirtyCount;
    if (isDirty)
    {
      log.info("Reporting dirty project.properties to caller '{}' (dirty count {} -> {})", caller, prevCount, dirtyCount);
    }
    return isDirty;
  }

  public void registerPropertyFile(File file)
  {
    if (file == null || !file.exists() || !file.isFile())
    {
      return;
    }
    
    try
    {
      File canonicalFile = file.getCanonicalFile();
      File canonicalDir = canonicalFile.getParentFile();
      String fileName = canonicalFile.getName();
      // build.number is skipped in any letter case.
      if ("build.number".equalsIgnoreCase(fileName)) // runtime generated
      {
        log.info("Skipping runtime file, not monitored for property changes: {}", canonicalFile);
        return;
      }
      
      SimpleWatcher w;
      // Lookup and insert share one lock, so two threads registering files in the same directory
      // end up with a single watcher.
      synchronized (dirToWatcher)
      {
        w = dirToWatcher.get(canonicalDir);
        if (w == null)
        {
          w = new SimpleWatcher(canonicalDir);
          dirToWatcher.put(canonicalDir, w);
        }
      }
      
      boolean added = w.add(fileName);
      if (added)
      {
        log.info("Added property file to monitoring {}", canonicalFile);
      }
    }
    catch (IOException e)
    {
      log.error("Failed to register property file for monitoring: {}", e, file);
    }
  }

  static class SimpleWatcher implements PathFilter
  {
    private final Set<String> fileNames;
    private final DirWatcher watcher;

    SimpleWatcher(File dir)
    {
      fileNames = Collections.synchronizedSet(new HashSet<String>());
      watcher = DirWatcher.make(dir, this);
    }

    boolean add(String fileName)
    {
      return fileNames.add(fileName);
    }

    public boolean accept(String path)
    {
      return fileNames.contains(path);
    }

    Set<String> getChangedPaths()
    {
      return watcher.getAddedOrChangedPaths();
    }
  }
  
}
