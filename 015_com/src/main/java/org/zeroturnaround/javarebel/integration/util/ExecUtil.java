/*
 * Helpers that make files executable and run an operating-system command, logging the outcome.
 * getFileHandlersLimit runs "ulimit -n" through bash at most once. It does so only on systems that
 * are neither Windows nor Mac, and only when logging is enabled. It logs the command's error
 * output, exit code and standard output. Cleanup goes through quiet helpers that swallow
 * exceptions, so closing or destroying never throws.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Running commands.
 *
 */
public class ExecUtil {
  /**
   * Our logger.
   */
  private final static Logger log = LoggerFactory.getLogger("Exec");

  /**
   * Whether ulimit was already queried.
   */
  private static boolean onceDone = false;

  /**
   * Changes file mode to executable.
   */
  public static void setExecutable(File file) {
    boolean res = file.canExecute();
    log.info("Can execute on '" + file.getAbsolutePath() + "' is " + res);
    // The mode is changed only when the file is not already executable. The outcome of
    // setExecutable is logged, not thrown.
    if (!res) {
      res = file.setExecutable(true);
      log.info("Can now execute " + res);
    }
  }

  /**
   * Logs the output of "ulimit -n" once, if logging is enabled.
   * Always returns {@link Integer#MAX_VALUE}.
   */
  public static int getFileHandlersLimit() {
    // The command's output is only logged, never parsed, so every path returns Integer.MAX_VALUE.
    int limit = Integer.MAX_VALUE;
    if (!EnvironmentUtil.isWindows() && !EnvironmentUtil.isMac()) {
      if (!onceDone) {
        // onceDone is still false here, so a later call tries again once logging has been enabled.
        if (!log.isEnabled()) {
          return limit;
        }

        onceDone = true;
        BufferedReader reader3 = null;
        try {
          String[] str = new String[]{"/bin/bash", "-c", "ulimit -n"};
          log.log("exec: " + str[0] + " " + str[1] + " " + str[2]);

          Process process = Runtime.getRuntime().exec(str);

          // Error output is read to its end before waiting for the process to exit. Standard
          // output is read only after the exit code is known.
          InputStream i3 = process.getErrorStream();
          InputStreamReader r3 = new InputStreamReader(i3);
          reader3 = new BufferedReader(r3);
          String line3 = null;
          while ((line3 = reader3.readLine()) != null) {
            log.log("Error: " + line3);
          }

          int result = process.waitFor();
          log.log("Result: " + result);

          InputStream in = process.getInputStream();
          InputStreamReader r = new InputStreamReader(in);
          BufferedReader reader = new BufferedReader(r);
          String line = null;
          while ((line = reader.readLine()) != null) {
            log.log("Message: " + line);
          }

          close(i3);
          close(r3);
          close(reader3);
          close(in);
          close(r);
          close(reader);
          destroy(process);
        }
        catch (Throwable e) {
          // Any failure, such as bash being absent, is only logged. onceDone is already true, so
          // the command is not retried.
          log.log("Problem with ulimit: " + e.getMessage());
        }
      }
    }
    return limit;
  }

  private static void close(InputStream stream) {
    try {
      stream.close();
    }
    catch (Exception e) {
    }
  }

  private static void close(Reader reader) {
    try {
      reader.close();
    }
    catch (Exception e) {
    }
  }

  private static void destroy(Process process) {
    try {
      process.destroy();
    }
    catch (Exception e) {
    }
  }
}
