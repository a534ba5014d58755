package org.zeroturnaround.javarebel.watcher;

import java.util.HashSet;
import java.util.Set;

/**
 * Paths added, changed and removed between two scans of a DirWatcher.
 */
class DirWatcher$ScanResult {
  final Set added = new HashSet();
  final Set changed = new HashSet();
  final Set removed = new HashSet();

  boolean hasAnyChanged() {
    return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
  }
}
