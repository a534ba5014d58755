/*
 * Appends each distinct entry once per process to a metadata file in the rebel directory. The
 * single instance, made at class load, promotes the previous run's temporary file to the info file
 * and opens a new temporary file for this run. A static writing flag, set during construction and
 * during each write, makes logOnce return at once when it is called re-entrantly.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

public class MetadataLogWriter implements ConstantNames {

  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
  private volatile FileWriter writer = null;
  private static volatile boolean writing = false;

  private static final String lineSeparator = System.getProperty("line.separator");
  private static final Set written = new HashSet();
  // initialize instance only after all the FIELDS above.
  private static final MetadataLogWriter instance = createInstance();

  private static synchronized MetadataLogWriter createInstance() {
    writing = true;
    try {
      return new MetadataLogWriter();
    } finally {
      writing = false;
    }
  }

  private MetadataLogWriter() {
    try {
      File rebelDir = ol.getRebelDir();
      if (rebelDir == null) {
        throw new RuntimeException("Unable to write file " + infoFileName + " -- metadata-dir is null!");
      }

      File tmpFile = new File(rebelDir, tmpInfoFileName);
      File infoFile = new File(rebelDir, infoFileName);
      // Deleting first means the info file holds only the previous run's entries, or nothing if
      // there was no temporary file.
      infoFile.delete();

      if (tmpFile.exists()) {
        try {
          FileOps.copy(tmpFile, infoFile);
        } catch (Exception e) {
          CORE_LOG.error(e);
        }
        tmpFile.delete();
      }

      this.writer = new FileWriter(tmpFile);
    } catch (Throwable t) {
      // Any failure leaves writer null, and logOnce then marks entries as written without writing
      // them.
      CORE_LOG.error(t);
    }
  }

  public static synchronized void logOnce(String entry) {
    if (writing) {
      return;
    }
    if (written.contains(entry)) {
      return;
    }
    // The entry is marked before writing, so a failed write is not retried.
    written.add(entry);
    writing = true;    
    try {
      FileWriter writer = instance.writer;
      if (writer != null) {
        try {
          writer.write(entry);
          writer.write(lineSeparator);
        } finally {
          writer.flush();
        }
      }
    } catch (Throwable t) {
      CORE_LOG.error(t);
    } finally {
      writing = false;
    }
  }

}
