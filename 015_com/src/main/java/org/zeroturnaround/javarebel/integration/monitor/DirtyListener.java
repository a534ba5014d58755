/*
 * Collapses file add, change, remove and dirty events into one volatile dirty flag, and logs only
 * the first event after each reset. When the owning adapter's onlyAdd is set, change and remove
 * events are ignored. A failure sets the adapter's failed flag instead of marking this listener
 * dirty.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class DirtyListener implements FileEventListener {

  private final boolean recursive;
  /**
   * Volatile, so a write made while handling an event on one thread is visible to other threads
   * that read or reset it.
   */
  volatile boolean dirty;
  final FileMonitorAdapter adapter;

  DirtyListener(FileMonitorAdapter adapter, boolean recursive) {
    this.adapter = adapter;
    this.recursive = recursive;
  }

  public boolean isRecursive() {
    return recursive;
  }

  public void onFileAdd(File f) {
    if (!dirty) {
      FileMonitorAdapter.log.info("{} detected adding of {}", MiscUtil.identityToString(this), f);
    }
    dirty = true;
  }

  public void onFileChange(File f) {
    // With onlyAdd set, changes leave the flag untouched, so only add and dirty events mark this
    // listener.
    if (!adapter.onlyAdd) {
      if (!dirty) {
        FileMonitorAdapter.log.info("{} detected change in {}", MiscUtil.identityToString(this), f);
      }
      dirty = true;
    }
  }

  public void onFileRemove(File f) {
    if (!adapter.onlyAdd) {
      if (!dirty) {
        FileMonitorAdapter.log.info("{} detected removing of {}", MiscUtil.identityToString(this), f);
      }
      dirty = true;
    }
  }

  public void onFileDirty(File f) {
    if (!dirty) {
      FileMonitorAdapter.log.info("{} detected dirty event on {}", MiscUtil.identityToString(this), f);
    }
    dirty = true;
  }

  public void onFailure() {
    adapter.failed = true;
  }

  /**
   * Clearing the flag also re-enables the one-time log line for the next event.
   */
  void reset() {
    dirty = false;
  }

  @Override
  public String toString() {
    return MiscUtil.identityToString(this) + (recursive ? " is recursive" : "") + (dirty ? " is dirty" : "") + " in " + MiscUtil.identityToString(adapter);
  }

}
