/*
 * Writes the header block that opens a log. Begin and end marker lines enclose key-value lines for
 * the format version, the JVM id, and the JVM and log start times in epoch millis. Each line ends
 * with the platform line separator. toString renders the same text through a StringWriter.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class LogHeader {

    private static final String FORMAT_VERSION = "2";
	private static final String NEWLINE = System.getProperty("line.separator");

	private static final String HEADER_BEGIN = "-------- HEADER --------";
	private static final String VERSION_KEY = "VERSION ";

	private static final String JVM_ID_KEY = "JVM_ID ";
	private static final String JVM_STARTED_KEY = "JVM_STARTED ";
	private static final String LOG_STARTED_KEY = "LOG_STARTED ";
	private static final String HEADER_END = "-------- EOF HEADER --------";

	public String version = FORMAT_VERSION;
	public String jvmId = JvmId.jvmId;
	public long jvmStartedMillis = RebelConfig.getStartTime();
	/**
	 * Captured when the header object is created, not when it is written.
	 */
	public long logStartedMillis = System.currentTimeMillis();

	public void writeHeader(Writer out) throws IOException {
		out.write(HEADER_BEGIN);
		out.write(NEWLINE);
		out.write(VERSION_KEY);
		out.write(version);
		out.write(NEWLINE);
		out.write(JVM_ID_KEY);
		out.write(jvmId);
		out.write(NEWLINE);
		out.write(JVM_STARTED_KEY);
		out.write(String.valueOf(jvmStartedMillis));
		out.write(NEWLINE);
		out.write(LOG_STARTED_KEY);
		out.write(String.valueOf(logStartedMillis));
		out.write(NEWLINE);
		out.write(HEADER_END);
		out.write(NEWLINE);
	}

	@Override
	public String toString() {
	  try {
      StringWriter sw = new StringWriter();
      writeHeader(sw);
      StringBuffer b = sw.getBuffer();
      return b.toString();
    } catch (IOException e) {
      throw RebelUtils.logAndRethrow(e);
    }
	}

}
