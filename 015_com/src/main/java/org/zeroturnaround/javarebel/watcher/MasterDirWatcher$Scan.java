/*
 * Holds one immutable snapshot of scanned files, kept in a sorted map with string keys, together
 * with the revision and timestamp it belongs to.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collections;
import java.util.SortedMap;

public class MasterDirWatcher$Scan {
  private final SortedMap<String, MasterFileInfo> files;
  private final int revision;
  private final long timeStamp;

  MasterDirWatcher$Scan(SortedMap<String, MasterFileInfo> files, int revision, long timeStamp) {
    // This is a read-only view, not a copy, so changes to the caller's map still show through.
    this.files = Collections.unmodifiableSortedMap(files);
    this.revision = revision;
    this.timeStamp = timeStamp;
  }

  public SortedMap<String, MasterFileInfo> getFiles() {
    return files;
  }

  public int getRevision() {
    return revision;
  }

  final long getTimeStamp() {
    return timeStamp;
  }
}
