/*
 * Swaps a changed target file for the source version and keeps the original in the backup
 * directory. Planning marks the path as both created and updated. Apply backs up the original and
 * then moves the new file in; undo deletes the new file and moves the backup back. Both directions
 * report a change event.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class ReplaceFileAction extends ChangeAction {

  private final FileChangeSet owner;

  ReplaceFileAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  public void onPlanned(String path) {
    FileChangeSet.markCreated(owner, path);
    FileChangeSet.markUpdated(owner, path);
  }

  public void apply(String path) throws IOException {
    File target = new File(FileChangeSet.getTargetDir(owner), path);
    FileUtil3.moveFile(target, new File(FileChangeSet.getBackupDir(owner), path));
    // Put the new file in place once the original is backed up
    File artifact = new File(FileChangeSet.getSourceDir(owner), path);
    // A renamed file gets the apply start time as its modified time.
    FileChangeSet.moveOrCopyWithTime(artifact, target, FileChangeSet.getStartTime(owner));
  }

  public void undo(String path) throws IOException {
    File target = new File(FileChangeSet.getTargetDir(owner), path);
    // The new file is deleted before the backup is moved back, since File.renameTo may fail when
    // the target exists.
    FileChangeSet.deleteDirectory(target);
    File backup = new File(FileChangeSet.getBackupDir(owner), path);
    FileChangeSet.moveOrCopyWithTime(backup, target, FileChangeSet.getStartTime(owner));
  }

  void fireApplied(String path) {
    FileChangeSet.getListener(owner).onResourceChange(path);
  }

  void fireUndone(String path) {
    FileChangeSet.getListener(owner).onResourceChange(path);
  }

  public String toString() {
    return "ReplaceFile";
  }

}
