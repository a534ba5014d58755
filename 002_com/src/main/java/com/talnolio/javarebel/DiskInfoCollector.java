/*
 * Logs the host's disk and mount layout once, in the background. start launches a daemon thread
 * that runs the listing commands for the detected operating system and logs each command's output.
 * Any exception during collection is logged instead of propagated.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class DiskInfoCollector {

  private static final Logger log = LoggerFactory.getLogger("DiskInfo");

  public static void start() {
    Thread t = new Thread(DiskInfoCollector::collect);
    t.setName("rebel-disk-info");
    // As a daemon thread, it never keeps the JVM from exiting.
    t.setDaemon(true);
    t.start();
  }

  private static void collect() {
    try {
      // The three checks are independent, so on a platform matching none of them nothing is
      // logged.
      if (EnvironmentUtil.isWindows()) {
        logWindowsDisks();
      }
      if (EnvironmentUtil.isLinux()) {
        logLinuxDisks();
      }
      if (EnvironmentUtil.isMac()) {
        logMacDisks();
      }
    } catch (Exception e) {
      log.error("detection failed", e);
    }
  }

  private static void logWindowsDisks() {
    log.info("logicaldisk:\n" + execute("cmd", "/c", "wmic logicaldisk"));
    log.info("diskdrive:\n" + execute("cmd", "/c", "wmic diskdrive"));
  }

  private static void logLinuxDisks() throws IOException {
    log.info("lsblk:\n" + execute("lsblk", "-o", "NAME,KNAME,FSTYPE,MOUNTPOINT,UUID,MODEL,SIZE,ROTA,TYPE"));
    log.info("mount:\n" + execute("mount"));
  }

  private static void logMacDisks() {
    log.info("diskutil:\n" + execute("diskutil", "list"));
    log.info("mount:\n" + execute("mount"));
    log.info("system_profiler:\n" + execute("system_profiler", "SPParallelATADataType", "SPNVMeDataType", "SPParallelSCSIDataType", "SPSerialATADataType", "SPNetworkVolumeDataType"));
  }

  private static String execute(String... cmd) {
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      // Both streams are drained on separate threads at the same time, so the process cannot stall
      // writing to one pipe while the other goes unread.
      Future<String> stdout = readAsync(p.getInputStream());
      Future<String> stderr = readAsync(p.getErrorStream());
      // The result is stdout followed by stderr, and each get blocks until its stream ends.
      return stdout.get() + stderr.get();
    } catch (Exception e) {
      // On failure, the exception message is logged in place of the command output.
      return e.getMessage();
    }
  }

  private static Future<String> readAsync(final InputStream is) {
    // Bytes are decoded with the platform default charset.
    FutureTask<String> task = new FutureTask<>(() -> new String(HexDigestUtil.getBytesAndClose(is)));
    Thread fetcher = new Thread(task);
    fetcher.setName("rebel-diskinfo-reader");
    fetcher.setDaemon(true);
    fetcher.start();
    return task;
  }
}
