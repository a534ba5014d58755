/*
 * Builds a target object and may supply a watcher; by default it supplies none.
 */
package org.zeroturnaround.javarebel.hibernate;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface WatchableBuilder {
  Object __buildTarget() throws Throwable;

  default Watcher getWatcher() {
      return null;
  }
}
