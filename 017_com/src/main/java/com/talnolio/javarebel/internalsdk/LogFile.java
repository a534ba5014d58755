/*
 * Describes one log file: its id, file, timestamps and whether it is active.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;

public interface LogFile {
  String getId();

  File getFile();

  long getJvmStarted();

  long getLogStarted();

  long getLastModified();

  boolean isActive();
}
