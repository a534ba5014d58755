/*
 * Adds a file from the source directory to the same relative path in the target directory.
 * Planning marks the path as created; apply renames or copies it across, undo deletes the target
 * again, and the events report an add, or a remove on undo.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class AddFileAction extends ChangeAction {

  private final FileChangeSet owner;

  AddFileAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  public void onPlanned(String path) {
    FileChangeSet.markCreated(owner, path);
  }

  public void apply(String path) throws IOException {
    File source = new File(FileChangeSet.getSourceDir(owner), path);
    File target = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.moveOrCopyFile(source, target);
  }

  public void undo(String path) throws IOException {
    File target = new File(FileChangeSet.getTargetDir(owner), path);
    // deleteDirectory wraps File.delete, which also removes plain files, and throws IOException
    // when the file cannot be deleted.
    FileChangeSet.deleteDirectory(target);
  }

  void fireApplied(String path) {
    FileChangeSet.getListener(owner).onResourceAdd(path);
  }

  void fireUndone(String path) {
    FileChangeSet.getListener(owner).onResourceRemove(path);
  }

  public String toString() {
    return "AddFile";
  }

}
