/*
 * Forwards every file change event to its WarArchive's refresh, which does nothing while the
 * timestamp is unchanged.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class WarFileListener
extends FileEventAdapter {
  final WarArchive war;
  
  WarFileListener(WarArchive w) {
    this.war = w;
  }
  
  public void onFileChange(File file) {
    this.war.refresh();
  }
}
