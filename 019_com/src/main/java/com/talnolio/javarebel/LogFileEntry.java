/*
 * Snapshots one log file: its size and modification time at the moment the entry is made, plus the
 * header that identifies it. An entry read from disk parses its header from the file and is
 * inactive. An entry given a header is the log being written and is active. Entries sort newest
 * first, which is the order LogFileManager walks when it cleans up.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;

import java.io.File;
import java.io.IOException;

/**
 * A file entry for the log.
 *
 */
public class LogFileEntry implements LogFile, Comparable {

  //
  // public final fields
  //

  public final File file;

  public final long length;

  public final long lastModified;

  public final LogFileHeader header;

  public final boolean active;

  //
  // Constructor
  //
  
  public LogFileEntry(File file) throws IOException {
    this(file, new LogFileHeader(file), false);
  }
  
  public LogFileEntry(File file, LogFileHeader header) {
    this(file, header, true);
  }

  private LogFileEntry(File file, LogFileHeader header, boolean active) {
    this.file = file;
    this.length = file.length();
    this.lastModified = file.lastModified();
    this.header = header;
    this.active = active;
  }

  //
  // getters
  //

  public String getId() {
    return header.getId();
  }

  public long getLength() {
    return length;
  }

  //
  // public methods
  //
  
  /**
   * Orders newer files first.
   */
  public int compareLastModified(LogFileEntry that) {
    // The arguments are swapped so that later times sort first. With this at 200 and that at 100,
    // Long.compare(100, 200) is -1, so this comes first. Equal times compare as 0, which a TreeSet
    // treats as the same element.
    return Long.compare(that.lastModified, lastModified);
  }

  //
  // from java.lang.Object
  //

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Log File {");
    sb.append("file=").append(file.getName());
    sb.append("; length=").append(length);
    sb.append("; lastModified=").append(LogFileManager.formatDate(lastModified));
    sb.append("; id=").append(getId());
    sb.append("}");
    return sb.toString();
  }

  //
  // from LogFile
  //

  public File getFile() {
    return file;
  }

  public long getJvmStarted() {
    return header.jvmStarted;
  }

  public long getLogStarted() {
    return header.logStarted;
  }

  public long getLastModified() {
    return lastModified;
  }

  public boolean isActive() {
    return active;
  }

  //
  // from Comparable
  //

  public int compareTo(Object o) {
    return compareLastModified((LogFileEntry) o);
  }

}
