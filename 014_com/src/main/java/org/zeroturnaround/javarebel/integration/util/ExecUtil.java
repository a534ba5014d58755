/*
 * Makes a file executable and probes the open-file limit, falling back to external commands where
 * needed. setExecutable looks up File's canExecute and setExecutable by reflection, and only when
 * a lookup throws NoSuchMethodException does it run chmod on non-Windows systems.
 * getFileHandlersLimit runs ulimit through bash at most once per class load, only on non-Windows,
 * non-Mac systems and only while logging is enabled. Both drain stderr, wait for the exit code,
 * drain stdout, then close every stream and destroy the process; failures are logged, never
 * thrown.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ExecUtil {
  /**
   * Set on the first qualifying call so the ulimit command runs at most once; later calls go
   * straight to the return.
   */
  private static boolean onceDone = false;

  /**
   * Checks if a file is executable and tries to make it such if it isn't.
   */
  public static void setExecutable(File file) {
    Method canExecute;
    try {
      // Reflection keeps this working where File lacks these methods; a missing method lands in
      // the NoSuchMethodException branch.
      canExecute = File.class.getDeclaredMethod("canExecute");
      canExecute.setAccessible(true);
      Boolean res = (Boolean) canExecute.invoke(file);

      LoggerFactory.getInstance().log("Can execute on '" + file.getAbsolutePath() + "' is " + res);

      // Re-queries after setting so the log shows whether the change took effect; the result is
      // not returned to the caller.
      if (!res) {
        Method setExecutable = File.class.getDeclaredMethod("setExecutable", boolean.class);
        setExecutable.setAccessible(true);
        setExecutable.invoke(file, Boolean.TRUE);
        res = (Boolean) canExecute.invoke(file);
        LoggerFactory.getInstance().log("Can now execute " + res);
      }
    } catch (NoSuchMethodException e) {
      // Didn't work, try chmod as a last resort.
      LoggerFactory.getInstance().log("Can't set executable for " + file);
      // On Windows nothing further is tried; only the log line above remains.
      if (!MiscUtil.isWindows()) {
        try {
          String canonicalPath = file.getCanonicalPath();
          // This string is built only for the log line; the command itself runs from the argument
          // array below.
          String cmd = "chmod u+x " + canonicalPath;
          LoggerFactory.getInstance().log("exec: " + cmd);
          // Pass the path as a separate argument so paths with spaces stay intact
          Process process = Runtime.getRuntime().exec(new String[] { "chmod", "u+x", canonicalPath });

          InputStream err = process.getErrorStream();
          InputStreamReader isr = new InputStreamReader(err);
          BufferedReader br = new BufferedReader(isr);
          String line = null;
          while ((line = br.readLine()) != null) {
            LoggerFactory.getInstance().log("Error: " + line);
          }

          // Blocks until chmod exits; the exit value is only logged.
          int exitVal = process.waitFor();
          LoggerFactory.getInstance().log("Result: " + exitVal);

          InputStream in = process.getInputStream();
          InputStreamReader isr2 = new InputStreamReader(in);
          BufferedReader br2 = new BufferedReader(isr2);
          String line2 = null;
          while ((line2 = br2.readLine()) != null) {
            LoggerFactory.getInstance().log("Message: " + line2);
          }

          close(err);
          close(isr);
          close(br);
          close(in);
          close(isr2);
          close(br2);

          try {
            process.destroy();
          } catch (Exception e1) {
          }
        } catch (Throwable e1) {
          LoggerFactory.getInstance().log("Problem with chmod: " + e1.getMessage());
        }
      }
    } catch (Throwable t) {
      LoggerFactory.getInstance().log("Problem with executable for " + file + " " + t.getMessage());
    }
  }

  public static int getFileHandlersLimit() {
    // Stays Integer.MAX_VALUE on every path; the ulimit output below only reaches the log.
    int result = Integer.MAX_VALUE;
    if (!MiscUtil.isWindows() && !MiscUtil.isMac()) {
      if (!onceDone && LoggerFactory.getInstance().isEnabled()) {
        onceDone = true;
        try {
          // ulimit is a shell builtin, so it runs through bash -c rather than as a standalone
          // executable.
          String cmd[] = { "/bin/bash", "-c", "ulimit -n" };
          LoggerFactory.getInstance().log("exec: " + cmd[0] + " " + cmd[1] + " " + cmd[2]);
          Process process = Runtime.getRuntime().exec(cmd);

          InputStream err = process.getErrorStream();
          InputStreamReader isr = new InputStreamReader(err);
          BufferedReader br = new BufferedReader(isr);
          String line = null;
          while ((line = br.readLine()) != null)
            LoggerFactory.getInstance().log("Error: " + line);

          int exitVal = process.waitFor();
          LoggerFactory.getInstance().log("Result: " + exitVal);

          InputStream in = process.getInputStream();
          InputStreamReader isr2 = new InputStreamReader(in);
          BufferedReader br2 = new BufferedReader(isr2);
          String line2 = null;
          while ((line2 = br2.readLine()) != null)
            LoggerFactory.getInstance().log("Message: " + line2);

          close(err);
          close(isr);
          close(br);
          close(in);
          close(isr2);
          close(br2);

          try {
            process.destroy();
          } catch (Exception e) {

          }
        } catch (Throwable t) {
          LoggerFactory.getInstance().log("Problem with ulimit: " + t.getMessage());
        }
      }
    }
    return result;
  }

  /**
   * Releases a process stream; a failure to close is ignored so the remaining streams still get
   * closed.
   */
  private static void close(InputStream in) {
    try {
      in.close();
    } catch (Exception ignore) {
    }
  }

  private static void close(Reader r) {
    try {
      r.close();
    } catch (Exception ignore) {
    }
  }
}
