package org.zeroturnaround.javarebel.watcher;

import java.util.Set;

/**
 * <p>
 * Interface to monitor paths.
 * </p>
 */
public interface Watcher {

  /**
   * Return true if there have been changes since the creation of this watcher.
   */
  boolean hasChanged();


  /**
   * The set of paths being monitored by this watcher.
   */
  Set<String> getPaths();


  /**
   * The set of paths that have been added or changed since the creation of this
   * watcher.
   */
  Set<String> getAddedOrChangedPaths();
}
