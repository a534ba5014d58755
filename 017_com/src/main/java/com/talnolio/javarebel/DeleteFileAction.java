/*
 * Removes a target file that has no counterpart in the source by moving it to the same path under
 * the backup directory, so undo can move it back. Planning marks the path as updated, so
 * createBackupDirs prepares its backup folder and isUpdated reports it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class DeleteFileAction extends ChangeAction {

  private final FileChangeSet owner;

  DeleteFileAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  public void onPlanned(String path) {
    FileChangeSet.markUpdated(owner, path);
  }

  public void apply(String path) throws IOException {
    File source = new File(FileChangeSet.getTargetDir(owner), path);
    File target = new File(FileChangeSet.getBackupDir(owner), path);
    FileUtil3.moveFile(source, target);
  }

  public void undo(String path) throws IOException {
    File source = new File(FileChangeSet.getBackupDir(owner), path);
    File target = new File(FileChangeSet.getTargetDir(owner), path);
    // When the file is renamed back, it gets the undo start time as its modified time.
    FileChangeSet.moveOrCopyWithTime(source, target, FileChangeSet.getStartTime(owner));
  }

  void fireApplied(String path) {
    FileChangeSet.getListener(owner).onResourceRemove(path);
  }

  void fireUndone(String path) {
    FileChangeSet.getListener(owner).onResourceAdd(path);
  }

  public String toString() {
    return "DeleteFile";
  }

}
