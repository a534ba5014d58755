package org.zeroturnaround.javarebel.integration.hybris;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.support.FileResource;

/**
 * Manages Hybris property file modifications. {@link #hasDirtyFiles(Object)}
 * reports {@literal true} to a caller once a file registered with the
 * subsystem has changed since that caller's previous check.
 */
public class HybrisPropertyReloader {

  /** Static shared Logger instance object. */
  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  /**
   * This single shared instance is what the code injected into ConfigUtil registers files with.
   */
  private static final HybrisPropertyReloader INSTANCE = new HybrisPropertyReloader();

  /** Throttler that limits how often file change checks are performed. */
  private final ReRunThrottler throttler = new ReRunThrottler();
  
  /** Map of canonical files to their monitoring resources. */
  private final Map<File, MonitoredResource> watchedFiles = Collections.synchronizedMap(new LinkedHashMap<File, MonitoredResource>());
  
  /** Weak map from callers to the dirty count last reported to them. */
  private final Map<Object, Integer> dirtyTypes = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
  
  /** Number of detected file changes, together with dirtyTypes works somewhat like a dirty bit. */
  private volatile int dirtyCount = 0;
  
  public static HybrisPropertyReloader getInstance() {
    return INSTANCE;
  }

  /**
   * Checks whether files registered with the subsystem have
   * changed on disk or not.
   * 
   * @param caller an abstract identifier of the caller, used for status indexing.
   *               Use a different identifier for the same component you want a different view of this reloader state.
   * @return {@literal true} if a reported file has changed on disk
   */
  public boolean hasDirtyFiles(Object caller) {
    // When throttled, the disk scan is skipped. The caller is still compared against the current
    // count.
    if (! throttler.shouldThrottle()) {
      // The map has to be locked by hand while iterating, even though it is a synchronized map.
      synchronized(watchedFiles) {
        for (Map.Entry<File, MonitoredResource> p : watchedFiles.entrySet()) {
          // Every modified file adds one, so two files changed in one scan raise the count by 2.
          if (p.getValue().modified()) {
            ++dirtyCount;
            log.info("Detected change in monitored property file '{}' (dirty count {})", p.getKey(), dirtyCount);
          }
        }
      }
    }
    
    // A caller's first call only records the count and returns false. Example: the caller last saw
    // 2, the count is now 3, so it gets true, 3 is stored, and its next call returns false.
    Integer lastDirtyCount = dirtyTypes.put(caller, dirtyCount);
    boolean res = lastDirtyCount != null && lastDirtyCount != dirtyCount;
    if (res) {
      log.info("Reporting dirty project.properties to caller '{}' (dirty count {} -> {})", caller, lastDirtyCount, dirtyCount);
    }
    
    return res;
  }

  /**
   * Registers a property file for monitoring.
   * @param file the property file
   */
  public void registerPropertyFile(File file) {
    // Null, missing or non-regular files are ignored without logging.
    if (file == null || !file.exists() || !file.isFile()) {
      return;
    }

    try {
      File canonicalFile = file.getCanonicalFile();
      // build.number is skipped, matched case-insensitively.
      if ("build.number".equalsIgnoreCase(canonicalFile.getName())) {
        log.info("Skipping runtime file, not monitored for property changes: {}", canonicalFile);
        return;
      }

      synchronized(watchedFiles) {
        // Canonical paths make different spellings of the same file one key. Re-registering a file
        // keeps its existing monitor.
        if (!watchedFiles.containsKey(canonicalFile)) {
          watchedFiles.put(canonicalFile, new MonitoredResource(new FileResource(canonicalFile)));
          log.info("Added property file to monitoring {}", canonicalFile);
        }
      }
    } catch (IOException e) {
      log.error("Failed to register property file for monitoring: {}", e, file);
    }
  }
}
