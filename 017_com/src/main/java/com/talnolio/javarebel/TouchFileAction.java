/*
 * Leaves an unchanged file's content alone but sets its modified time to the apply start time.
 * Planning stores the current modified time in the owner's touched map, apply overwrites that
 * time, and undo writes the stored value back. Both events report a change.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class TouchFileAction extends ChangeAction {

  private final FileChangeSet owner;

  TouchFileAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  void onPlanned(String path) {
    File f = new File(FileChangeSet.getTargetDir(owner), path);
    // lastModified returns 0 when the file's time cannot be read, and undo would then write 0
    // back.
    long timestamp = f.lastModified();
    FileChangeSet.getTouchedTimestamps(owner).put(path, new Long(timestamp));
  }

  public void apply(String path) throws IOException {
    File f = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.restoreModifiedTime(f, FileChangeSet.getStartTime(owner));
  }

  public void undo(String path) throws IOException {
    // The time recorded at planning is looked up by the same relative path.
    Long timestamp = (Long) FileChangeSet.getTouchedTimestamps(owner).get(path);
    File f = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.restoreModifiedTime(f, timestamp.longValue());
  }

  void fireApplied(String path) {
    FileChangeSet.getListener(owner).onResourceChange(path);
  }

  void fireUndone(String path) {
    FileChangeSet.getListener(owner).onResourceChange(path);
  }

  public String toString() {
    return "TouchFile";
  }

}
