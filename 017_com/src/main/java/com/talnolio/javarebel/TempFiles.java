package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class TempFiles {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");

  /**
   * Set once when the class loads. An existing directory is emptied, and a cleanup failure is only
   * logged. If a missing directory cannot be created, class initialization fails.
   */
  private static final File tempDir = initTempDir();

  private static File initTempDir() {
    File dir = new File(RebelEnvironment.getWritableDir(), "temp");
    if (dir.exists()) {
      RebelLogger.log("Cleaning up '" + dir + "'");
      try {
        FileUtils.cleanDirectory(dir);
      } catch (IOException e) {
        RebelLogger.log("Failed to clean up '" + dir + "'");
        CORE_LOG.error(e);
      }
    } else {
      if (!dir.mkdirs()) {
        throw new RuntimeException("could not create directory '" + dir + "'");
      }
    }
    return dir;
  }

  private static final Random random = new Random();

  /**
   * Returns a file in the temp directory that does not exist yet and whose name starts with
   * the supplied name.
   * <p>
   * Note that unlike {@link File#createTempFile(java.lang.String,java.lang.String)}, this
   * method does <strong>not</strong> create the file.
   */
  public static File uniqueTempFile(String name) {
    File file = new File(tempDir, name);
    if (file.exists()) {
      name += "_";
      do {
        // The mask keeps the suffix in 0..65535, so a taken "report" becomes something like
        // "report_40213". The loop retries until the name is free.
        int i = random.nextInt() & 0xffff;
        file = new File(tempDir, name + String.valueOf(i));
      } while (file.exists());
    }
    return file;
  }
}
