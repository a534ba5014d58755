package org.zeroturnaround.javarebel.watcher;

import java.io.File;

/**
 * A DirWatcher's view of one file of the master scan: its state and whether it is relevant.
 */
class DirWatcher$FileInfo {
  final File file;
  final long lastModified;
  final long hash;
  /** No content hash was taken for the file */
  final boolean ignoreHash;
  final boolean relevant;

  DirWatcher$FileInfo(MasterFileInfo mfi, boolean relevant) {
    this.file = mfi.file;
    this.lastModified = mfi.lastModified;
    this.hash = mfi.hash;
    this.ignoreHash = mfi.hash == -1;
    this.relevant = relevant;
  }
}
