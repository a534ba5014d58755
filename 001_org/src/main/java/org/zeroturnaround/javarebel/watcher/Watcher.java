package org.zeroturnaround.javarebel.watcher;

/**
 * Watcher, API for observing change in something.
 *
 */
public interface Watcher {

  /**
   * Watched object has changed after was last accessed. Setting false back is the responsibility of this function.
   * @return true if object has changed after was last accessed.
   */
  boolean hasChanged();

}
