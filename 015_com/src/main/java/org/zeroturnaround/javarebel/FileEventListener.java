package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Receives file system events for a watched file or directory.
 */
public interface FileEventListener {

  /**
   * @return true to receive the events of the whole subtree of a watched directory
   */
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileChange(File file);

  void onFileRemove(File file);

  /**
   * Something changed in the given directory (null when the exact place is not known) and it
   * should be scanned again.
   */
  void onFileDirty(File file);

  /**
   * The watcher failed and no more events will be delivered.
   */
  void onFailure();
}
