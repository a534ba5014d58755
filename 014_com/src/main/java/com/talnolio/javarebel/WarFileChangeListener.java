/*
 * Forwards every file-change event on the watched WAR to the owner's refresh, which rechecks the
 * archive's timestamp.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

/**
 * Weak referenced listener for {@link WarFileSource}
 */
class WarFileChangeListener extends FileEventAdapter {

  final WarFileSource owner;

  WarFileChangeListener(WarFileSource owner) {
    this.owner = owner;
  }

  @Override
  public void onFileChange(File file) {
    owner.refresh();
  }

}
