/*
 * Reads and writes the block of key lines that opens each log file and identifies it by JVM id,
 * JVM start time and log start time. The no-argument constructor describes the current JVM and
 * log, and the File constructor parses an existing file. writeHeader emits the same markers and
 * keys that readHeader looks for. getId joins the fields into one string.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileHeader {

  //
  // private constants
  //

  private static final String DEFAULT_VERSION = "2";

  /**
   * readLine accepts any of the usual line endings, so a header written with this separator on one
   * platform reads back on another.
   */
  private static final String NEW_LINE = System.getProperty("line.separator");

  private static final String HEADER_START = "-------- HEADER --------";

  private static final String VERSION_KEY = "VERSION ";

  private static final String JVM_ID_KEY = "JVM_ID ";

  private static final String JVM_STARTED_KEY = "JVM_STARTED ";

  private static final String LOG_STARTED_KEY = "LOG_STARTED ";

  private static final String HEADER_END = "-------- EOF HEADER --------";

  //
  // public fields
  //
  
  public String version;

  public String jvmId;

  public long jvmStarted;

  public long logStarted;

  //
  // Constructors
  //
  
  public LogFileHeader() {
    this.version = DEFAULT_VERSION;
    this.jvmId = JvmId.jvmId;
    this.jvmStarted = RebelEnvironment.getStartTime();
    this.logStarted = System.currentTimeMillis();
  }

  public LogFileHeader(File logFile) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(logFile));
    try {
      readHeader(reader);
    } finally {
      StreamUtil.closeQuietly(reader);
    }
  }

  //
  // private methods
  //

  private void readHeader(BufferedReader reader) throws IOException {
    boolean headerFound = false;
    boolean headerEnded = false;
    String line;
    // Lines before the start marker are skipped, and reading stops after the end marker. Any field
    // not found keeps its default, null or 0.
    while (((line = reader.readLine()) != null) && !headerEnded) {
      if (!headerFound) {
        if (HEADER_START.equals(line)) {
          headerFound = true;
        }
      } else {
        if (HEADER_END.equals(line)) {
          headerEnded = true;
        } else {
          int firstSpaceCharIndex = line.indexOf(' ');
          // The key keeps its trailing space so it matches constants such as "JVM_STARTED ". For
          // example, "JVM_STARTED 42" splits at index 11 into that key and the value "42". A line
          // with no space gives the key "" and is ignored.
          String key = line.substring(0, firstSpaceCharIndex + 1);
          String value = line.substring(firstSpaceCharIndex + 1);
          setHeaderField(key, value);
        }
      }
    }
  }

  private void setHeaderField(String key, String value) {
    if (VERSION_KEY.equals(key)) {
      version = value;
    } else if (JVM_ID_KEY.equals(key)) {
      jvmId = value;
    } else if (JVM_STARTED_KEY.equals(key)) {
      // A non-numeric value throws NumberFormatException out of the File constructor.
      jvmStarted = Long.parseLong(value);
    } else if (LOG_STARTED_KEY.equals(key)) {
      logStarted = Long.parseLong(value);
    }
  }

  //
  // public methods
  //
  
  public void writeHeader(Writer writer) throws IOException {
    writer.write(HEADER_START);
    writer.write(NEW_LINE);
    writer.write(VERSION_KEY);
    writer.write(version);
    writer.write(NEW_LINE);
    writer.write(JVM_ID_KEY);
    writer.write(jvmId);
    writer.write(NEW_LINE);
    writer.write(JVM_STARTED_KEY);
    writer.write(String.valueOf(jvmStarted));
    writer.write(NEW_LINE);
    writer.write(LOG_STARTED_KEY);
    writer.write(String.valueOf(logStarted));
    writer.write(NEW_LINE);
    writer.write(HEADER_END);
    writer.write(NEW_LINE);
  }

  public String getId() {
    // A new SimpleDateFormat is made per call because instances are not thread-safe. Both times
    // become 17 digits in the default time zone, giving jvmId-jvmStart-logStart.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    StringBuilder b = new StringBuilder();
    b.append(jvmId);
    b.append('-');
    b.append(sdf.format(new Date(jvmStarted)));
    b.append('-');
    b.append(sdf.format(new Date(logStarted)));
    return b.toString();
  }

  //
  // from java.lang.Object
  //
  
  @Override
  public String toString() {
    try {
      StringWriter writer = new StringWriter();
      writeHeader(writer);
      return writer.getBuffer().toString();
    } catch (IOException e) {
      throw RebelJarUtil.logAndRethrow(e);
    }
  }
  
}
