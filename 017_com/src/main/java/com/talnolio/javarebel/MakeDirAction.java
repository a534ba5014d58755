/*
 * Creates a target directory that exists only in the source, and undo deletes it again. Creation
 * uses mkdir, so the parent must already exist, and deletion fails unless the directory is empty.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

class MakeDirAction extends ChangeAction {

  private final FileChangeSet owner;

  MakeDirAction(FileChangeSet owner) {
    super(owner);
    this.owner = owner;
  }

  public void apply(String path) throws IOException {
    File dir = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.createDirectory(dir);
  }

  public void undo(String path) throws IOException {
    File dir = new File(FileChangeSet.getTargetDir(owner), path);
    FileChangeSet.deleteDirectory(dir);
  }

  public String toString() {
    return "MakeDir";
  }

}
