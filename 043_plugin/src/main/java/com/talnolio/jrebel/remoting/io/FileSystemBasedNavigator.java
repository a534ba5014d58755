package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists files straight from the file system. A relative directory is taken against the project
 * root.
 */
public class FileSystemBasedNavigator implements FileNavigator {

  private final File root;
  private final Logger log;

  public FileSystemBasedNavigator(File root) {
    this(root, null);
  }

  public FileSystemBasedNavigator(File root, Logger log) {
    this.root = root;
    this.log = log;
  }

  public List<Source> getFiles(String parentDir) {
    File dir = new File(parentDir);
    if (!dir.isAbsolute()) {
      dir = new File(root, parentDir);
    }
    List<Source> files = new ArrayList<Source>();
    if (log != null) {
      log.debug("Visiting folder " + dir.getPath());
    }
    collect(dir, files);
    return files;
  }

  private void collect(File dir, List<Source> files) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        collect(child, files);
      } else {
        files.add(new FileSource(root, child));
      }
    }
  }
}
