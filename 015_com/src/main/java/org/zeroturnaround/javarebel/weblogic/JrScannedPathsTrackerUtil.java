/*
 * Keeps one scanned-paths tracker per thread: enterTracker sets it, currentTracker reads it (null
 * when none is set), and exitTracker clears it after use.
 */
package org.zeroturnaround.javarebel.weblogic;

public class JrScannedPathsTrackerUtil {
  private static final ThreadLocal<JrScannedPathsTracker> tracker = new ThreadLocal<JrScannedPathsTracker>();

  public static void enterTracker(JrScannedPathsTracker paramJrScannedPathsTracker) {
    tracker.set(paramJrScannedPathsTracker);
  }

  public static void exitTracker() {
    tracker.remove();
  }

  public static JrScannedPathsTracker currentTracker() {
    return tracker.get();
  }
}
