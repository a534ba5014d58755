/*
 * Reload source backed by a directory: copying duplicates the tree into the destination through
 * FileCopier, and path and label come from the directory.
 */
package com.talnolio.javarebel;

import java.io.File;

class DirectorySource4 extends ReloadSource {
  
  private final File directory;
  
  public DirectorySource4(File directory) {
    this.directory = directory;
  }
  
  @Override
  public void copyTo(File dest) {
    FileCopier.copyDirectory(directory, dest);
  }
  
  @Override
  public String getPath2() {
    return directory.getPath();
  }

  @Override
  public String toString() {
    return "Dir '" + getPath2() + "'";
  }
}
