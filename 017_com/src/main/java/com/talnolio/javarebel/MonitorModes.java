package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;

/**
 * Which paths a monitor watches.
 */
public class MonitorModes {

  /**
   * Regular files only.
   */
  public static final FileFilter FILE_FILTER = new FileFilter() {
    public boolean accept(File f) {
      return f.isFile();
    }
  };
}
