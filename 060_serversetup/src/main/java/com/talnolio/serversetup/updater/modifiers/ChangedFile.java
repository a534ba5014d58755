package com.talnolio.serversetup.updater.modifiers;

import java.io.File;

/**
 * One file that a modifier writes: the file it was made from (null for a new file), the file it
 * is written to, its whole new text, and whether it is a start script that must be executable.
 */
public class ChangedFile {

  private final File sourceFile;
  private final File destinationFile;
  private final String text;
  private final boolean executable;

  public ChangedFile(File sourceFile, File destinationFile, String text, boolean executable) {
    this.sourceFile = sourceFile;
    this.destinationFile = destinationFile;
    this.text = text;
    this.executable = executable;
  }

  public File getSourceFile() {
    return sourceFile;
  }

  public File getDestinationFile() {
    return destinationFile;
  }

  public String getTextAsString() {
    return text;
  }

  public boolean isExecutable() {
    return executable;
  }

  /**
   * The result lists show the destination path.
   */
  public String toString() {
    return String.valueOf(destinationFile);
  }
}
