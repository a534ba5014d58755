/*
 * Tracks which classes were reloaded and at which reload id, and answers whether the module needs
 * a restart. classReloaded records entries, and isChanged consumes them: it hands them to the
 * reload info integration, with the detector and the baseline lastReloadId. isChanged never moves
 * that baseline, so callers call updateLastReloadIdToCurrent once a change is handled. Files the
 * watcher reports that match no recorded class count as a change at once.
 */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Used to determine whether restart of the whole technology module is needed.
 */
public class ClassStructureMonitor {

  private static final Logger log = LoggerFactory.getLogger("ReloadInfoIntegration");
  private static final ReloadInfoIntegration RELOAD_INFO = ReloadInfoIntegrationFactory.getInstance();

  /**
   * Guarded by its own monitor; it holds the latest reload id seen for each class since the last
   * isChanged drain.
   */
  private final Map<Class<?>, Integer> reloadIdsByClass = new HashMap<Class<?>, Integer>();
  private Integer lastReloadId;
  private final ClassStructureChangeDetector detector;

  public ClassStructureMonitor(ClassStructureChangeDetector detector) {
    lastReloadId = RELOAD_INFO.getCurrentReloadId();
    this.detector = detector;
  }

  public void classReloaded(Class<?> clazz) {
    synchronized (reloadIdsByClass) {
      Integer reloadId = RELOAD_INFO.getCurrentReloadId();
      reloadIdsByClass.put(clazz, reloadId);
    }
  }

  public boolean isChanged(Watcher watcher) {
    if (hasAddedClasses(watcher)) {
      return true;
    }
    // Unsynchronized fast path; the emptiness is rechecked after the synchronized copy.
    if (reloadIdsByClass.isEmpty()) {
      return false;
    }
    Map<Class<?>, Integer> copy = new HashMap<Class<?>, Integer>();
    synchronized (reloadIdsByClass) {
      copy.putAll(reloadIdsByClass);
      // Clearing means each recorded reload is judged by only one isChanged call.
      reloadIdsByClass.clear();
    }
    if (copy.isEmpty()) {
      return false;
    }
    // For example, with values {3, 5} and lastReloadId 4, 5 > 4 and the check proceeds. With {3,
    // 4}, it returns false.
    Integer latestSeenReloadId = Collections.max(copy.values());
    if (latestSeenReloadId <= lastReloadId) {
      return false;
    }
    log.trace("LastReloadId = {}, latestSeenReloadId = {}", lastReloadId, latestSeenReloadId);
    return RELOAD_INFO.isAnyClassStructureChanged(detector, copy, lastReloadId);
  }

  private boolean hasAddedClasses(Watcher watcher) {
    Set<String> managedClassPaths = new HashSet<String>();
    synchronized (reloadIdsByClass) {
      for (Class<?> clazz : reloadIdsByClass.keySet()) {
        // Turns com.foo.Bar into com/foo/Bar.class, so it can compare against the watcher's paths.
        String classPath = clazz.getName().replace(".", "/") + ".class";
        managedClassPaths.add(classPath);
      }
    }
    if (watcher != null) {
      Set<String> paths = watcher.getAddedOrChangedPaths();
      paths.removeAll(managedClassPaths);
      // Any remaining path, even one that is not a class file, counts as added.
      return !paths.isEmpty();
    }
    return false;
  }

  public void updateLastReloadIdToCurrent() {
    lastReloadId = RELOAD_INFO.getCurrentReloadId();
  }

}
