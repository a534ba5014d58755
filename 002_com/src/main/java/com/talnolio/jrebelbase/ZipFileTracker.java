package com.talnolio.jrebelbase;

import java.util.zip.ZipFile;

/**
 * Records where ZipFile objects were opened and closed so that later use
 * of a closed file can be reported with both stack traces.
 */
public class ZipFileTracker {

  public static void handleOpen(ZipFile zipFile) {
    // Captures the caller's stack without throwing; the top frame is this method.
    ZipFileTraces.openTraces.put(zipFile, new Exception().getStackTrace());
  }

  public static void handleClose(ZipFile zipFile) {
    // A later close of the same file replaces the earlier trace.
    ZipFileTraces.closeTraces.put(zipFile, new Exception().getStackTrace());
  }

  public static void handleEnsureOpen(ZipFile zipFile) {
    StackTraceElement[] closeStack = ZipFileTraces.closeTraces.get(zipFile);
    // Only files with a recorded close are reported. Nothing is thrown, so the caller carries on.
    if (closeStack != null) {
      CoreLogHolder.log.errorToConsole(new Exception("Trying to use a closed " + zipFile.getClass().getName() + " " + zipFile.getName()));
      // The open trace can be absent, for example when the open was never recorded.
      if (ZipFileTraces.openTraces.containsKey(zipFile))
        CoreLogHolder.log.errorToConsole(new StackTraceHolder("File " + zipFile.getClass().getName() + " " + zipFile.getName() + " opened from", ZipFileTraces.openTraces.get(zipFile)));
      CoreLogHolder.log.errorToConsole(new StackTraceHolder("Close called for " + zipFile.getClass().getName() + " " + zipFile.getName() + " from", closeStack));
    }
  }
}
