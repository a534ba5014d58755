/*
 * Builds the header block FileAppender writes at the top of a log: start and end marker lines
 * around the format version, the JVM start time from RebelSettings and this log's start time in
 * epoch milliseconds. Both times are captured in the constructor, and FileAppender constructs a
 * new instance for each header it writes. toString renders the same block into a string.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class LogHeader {
   private static final String VERSION_VALUE = "2";
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   private static final String HEADER_START = "-------- HEADER --------";
   private static final String VERSION_LABEL = "VERSION ";
   private static final String JVM_STARTED_LABEL = "JVM_STARTED ";
   private static final String LOG_STARTED_LABEL = "LOG_STARTED ";
   private static final String HEADER_END = "-------- EOF HEADER --------";
   public String version;
   public long jvmStartTime;
   public long logStartTime;

   public LogHeader() {
      this.version = "2";
      this.jvmStartTime = RebelSettings.getStartTime();
      this.logStartTime = System.currentTimeMillis();
   }

   /**
    * Each field goes on its own line, ended by the platform line separator.
    */
   public void writeHeader(Writer writer) throws IOException {
      writer.write("-------- HEADER --------");
      writer.write(LINE_SEPARATOR);
      writer.write("VERSION ");
      writer.write(this.version);
      writer.write(LINE_SEPARATOR);
      writer.write("JVM_STARTED ");
      writer.write(String.valueOf(this.jvmStartTime));
      writer.write(LINE_SEPARATOR);
      writer.write("LOG_STARTED ");
      writer.write(String.valueOf(this.logStartTime));
      writer.write(LINE_SEPARATOR);
      writer.write("-------- EOF HEADER --------");
      writer.write(LINE_SEPARATOR);
   }

   @Override
   public String toString() {
      try {
         StringWriter writer = new StringWriter();
         this.writeHeader(writer);
         return writer.getBuffer().toString();
      } catch (IOException e) {
         // A StringWriter target is not expected to throw, but any IOException is passed to
         // ClassPathUtils.logAndRethrow and its result is thrown.
         throw ClassPathUtils.logAndRethrow(e);
      }
   }
}
