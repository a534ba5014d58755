package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A debugging utility to display where the server spends its time at startup.
 *
 * It works by storing messages into a queue in the beginning and dumping
 * these to the log when the app stops.
 */
public class TraceLog {

  static {
    // Registered once when the class initializes; the hook records a final entry and dumps all
    // messages at JVM exit.
    Runtime.getRuntime().addShutdownHook(new StartupTimerShutdownHook());
  }
  private static long lastTimestamp = 0;
  private static long startTimestamp = 0;
  private static final List<String> messages = new ArrayList<String>();

  public static synchronized void record(String message) {
    long time = System.currentTimeMillis();

    // A timestamp of 0 means unset, so the first call reports total=0 and since last=0. Example:
    // calls at 1000, 1250 and 1600 ms give since last 0, 250, 350 and total 0, 250, 600.
    if (lastTimestamp == 0) {
        lastTimestamp = time;
        startTimestamp = lastTimestamp;
    }

    messages.add(message + " total=" + (time - startTimestamp)
    		+ " since last=" + (time - lastTimestamp));
    lastTimestamp = time;
  }

  static synchronized void dump() {
    final boolean verbose = LogLevels.isVerbose();
    BootLogs blog = BootLogs.getInstance("StartupTracker");

    for (Iterator<String> it = messages.iterator(); it.hasNext();) {
      String msg = it.next();
      blog.info(msg);
      if (verbose) {
        System.err.println(msg);
      }
    }
  }

}
