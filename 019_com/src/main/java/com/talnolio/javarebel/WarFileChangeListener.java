/*
 * On a change to the watched WAR, stores the file's current modification time in the owner's
 * changedTime and calls invalidate. invalidate compares that time with the last extracted time.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class WarFileChangeListener extends FileEventAdapter {
  final LiveWarFileSource owner;
  WarFileChangeListener(LiveWarFileSource owner) {
    this.owner = owner;
  }
  
  @Override
  public void onFileChange(File file) {
    // Must be set before invalidate, which reads changedTime whenever a listener is registered.
    owner.changedTime = owner.rootFile.lastModified();
    owner.invalidate();
  }
}
