/*
 * Records distinct text lines for the current run into a temp file in the writable metadata
 * directory, and keeps the previous run's lines under the info file name. The single instance is
 * built when the class loads: it promotes the old temp file to the info file and opens a new temp
 * file. recordLine then appends each unseen line and flushes it. The static writing flag makes
 * recordLine return at once while the instance is being built or while another line is being
 * written.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * StatFileWriter stores stats metadata on the client side. Each distinct line is written once to a text file in the
 * metadata directory.
 *
 */
public class StatFileWriter implements StatsFileNames {

  private volatile FileWriter writer = null;
  private static volatile boolean writing = false;
  private static final Set<String> recorded = new HashSet<String>();

  private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");

  /**
   * Must stay below LOG, recorded and writing, because static fields initialize in text order and
   * the constructor and recordLine use them.
   */
  private static final StatFileWriter INSTANCE = createInstance();

  private static synchronized StatFileWriter createInstance() {
    writing = true;
    try {
      return new StatFileWriter();
    } finally {
      writing = false;
    }
  }

  private StatFileWriter() {
    try {
      File metaDir = RebelConfig.getWritableDir();
      if (metaDir == null) {
        throw new RuntimeException("Unable to write file " + INFO_FILE_NAME + " -- metadata-dir is null!");
      }

      File tmpFile = new File(metaDir, INFO_TMP_FILE_NAME);
      File infoFile = new File(metaDir, INFO_FILE_NAME);

      infoFile.delete();

      if (tmpFile.exists()) {
        try {
          FileUtil3.copyFile(tmpFile, infoFile);
        } catch (Exception e) {
          LOG.error(e);
        }
        tmpFile.delete();
      }

      this.writer = new FileWriter(tmpFile);
    } catch (Throwable e) {
      LOG.error(e);
    }
  }

  public static synchronized void recordLine(String line) {
    if (writing) {
      return;
    }
    if (recorded.contains(line)) {
      return;
    }
    // A line is marked recorded before it is written, so a failed write or a null writer drops
    // that line for the rest of the run.
    recorded.add(line);
    writing = true;
    try {
      FileWriter writer2 = INSTANCE.writer;
      if (writer2 != null) {
        try {
          writer2.write(line);
          writer2.write(Newlines.LINE_SEPARATOR);
        } finally {
          writer2.flush();
        }
      }
    } catch (Throwable e) {
      LOG.error(e);
    } finally {
      writing = false;
    }
  }

}
