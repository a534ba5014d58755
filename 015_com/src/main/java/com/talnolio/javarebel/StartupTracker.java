/*
 * Collects timestamped startup messages in memory. Loading the class registers a shutdown hook
 * through a privileged action, and that hook writes the messages to the trace log and, when
 * startup printing is enabled, to standard error.
 */
package com.talnolio.javarebel;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartupTracker {

  static {
    AccessController.doPrivileged(new ShutdownHookAction());
  }

  private static long lastTimeMillis = 0;

  private static long startTimeMillis = 0;

  private static final List<String> messages = new ArrayList<String>();

  public static synchronized void record(String m) {
    long now = System.currentTimeMillis();

    // The first call fixes the start time; messages recorded at 1000 and 1250 ms read "total=0
    // since last=0" and then "total=250 since last=250".
    if (lastTimeMillis == 0) {
      lastTimeMillis = now;
      startTimeMillis = lastTimeMillis;
    }

    messages.add(m + " total=" + (now - startTimeMillis) + " since last=" + (now - lastTimeMillis));
    lastTimeMillis = now;
  }

  private static synchronized void flush() {

    boolean x = RebelSettings.isPrintStartup();

    Log l = Log.getLogger("StartupTracker");
    Iterator i = messages.iterator();
    while (i.hasNext()) {
      String m = (String)i.next();
      l.trace(m);
      if (x) {
        System.err.println(m);
      }
    }
  }

  static void dump() {
    flush();
  }

}
