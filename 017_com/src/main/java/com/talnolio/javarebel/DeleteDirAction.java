/*
 * Removes a target directory that has no counterpart in the source, and undo recreates it empty.
 * Both steps resolve the path against the target directory and throw IOException on failure; no
 * events are fired.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class DeleteDirAction extends ChangeAction {

  private final FileChangeSet owner;

  DeleteDirAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  public void apply(String path) throws IOException {
    File dir = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.deleteDirectory(dir);
  }

  public void undo(String path) throws IOException {
    File dir = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.createDirectory(dir);
  }

  public String toString() {
    return "DeleteDir";
  }

}
