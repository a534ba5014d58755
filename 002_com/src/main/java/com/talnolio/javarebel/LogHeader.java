/*
 * Writes the five-line block that opens a log file: a begin marker, the format version, the time
 * from PluginConfig.getStartTime, the creation time in milliseconds, and an end marker. Each line
 * ends with the platform line separator, and toString renders the same text through a
 * StringWriter.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Header written to log files.
 */
public class LogHeader {

    private static final String formatVersion = "4";
    private static final String lineSeparator = System.getProperty("line.separator");

    private static final String headerMarker = "-------- HEADER --------";
    private static final String versionPrefix = "VERSION ";
    private static final String jvmStartedPrefix = "JVM_STARTED ";
    private static final String logStartedPrefix = "LOG_STARTED ";
    private static final String eofHeaderMarker = "-------- EOF HEADER --------";

    public String version = formatVersion;
    public long jvmStartedTime = PluginConfig.getStartTime();
    /**
     * Taken at construction, so a writer that builds its header in start stamps the moment that
     * file's logging began.
     */
    public long logStartedTime = System.currentTimeMillis();

    public void writeHeader(Writer writer) throws IOException {
        writer.write(headerMarker);
        writer.write(lineSeparator);
        writer.write(versionPrefix);
        writer.write(version);
        writer.write(lineSeparator);
        writer.write(jvmStartedPrefix);
        writer.write(String.valueOf(jvmStartedTime));
        writer.write(lineSeparator);
        writer.write(logStartedPrefix);
        writer.write(String.valueOf(logStartedTime));
        writer.write(lineSeparator);
        writer.write(eofHeaderMarker);
        writer.write(lineSeparator);
    }

    @Override
    public String toString() {
        // The output is the HEADER marker line, "VERSION 4", "JVM_STARTED " and "LOG_STARTED "
        // each followed by a number, then the EOF HEADER line. StringWriter does not throw
        // IOException, so the catch only satisfies writeHeader's signature.
        try {
            StringWriter sw = new StringWriter();
            writeHeader(sw);
            return sw.getBuffer().toString();
        } catch (IOException e) {
            throw ClassPathUtil.logAndRethrow(e);
        }
    }

}
