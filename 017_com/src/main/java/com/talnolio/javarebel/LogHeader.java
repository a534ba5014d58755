/*
 * Builds the fixed text header written at the start of a log: one KEY value line per field between
 * HEADER and EOF HEADER markers, ended by the platform line separator.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class LogHeader {
  private static final String lineSeparator = System.getProperty("line.separator");

  public String version = "2";
  /**
   * Field values are captured when the header object is created, so logStarted is the construction
   * time in epoch milliseconds.
   */
  public String jvmId = JvmId.jvmId;
  public long jvmStarted = RebelFeatures.getStartTime();
  public long logStarted = System.currentTimeMillis();

  public void writeHeader(Writer w) throws IOException {
    w.write("-------- HEADER --------");
    w.write(lineSeparator);
    w.write("VERSION ");
    w.write(version);
    w.write(lineSeparator);
    w.write("JVM_ID ");
    w.write(jvmId);
    w.write(lineSeparator);
    w.write("JVM_STARTED ");
    w.write(String.valueOf(jvmStarted));
    w.write(lineSeparator);
    w.write("LOG_STARTED ");
    w.write(String.valueOf(logStarted));
    w.write(lineSeparator);
    w.write("-------- EOF HEADER --------");
    w.write(lineSeparator);
  }

  public String toString() {
    try {
      StringWriter writer = new StringWriter();
      writeHeader(writer);
      return writer.getBuffer().toString();

    } catch (IOException e) {
      // writeHeader declares IOException, so that path is passed to logAndRethrow and its result
      // is thrown as the unchecked failure.
      throw RebelJarUtil.logAndRethrow(e);
    }
  }
}
