/*
 * Moves debugger attach events from callers to a background thread. enqueueAttach appends to a
 * shared, unbounded deque and returns at once. Each thread started by startNotifier takes events
 * from the front and reports them, so reporting never runs on the caller's thread.
 */
package com.talnolio.javarebel;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class DebuggerEventQueue {

  static final Logger2 log = Logger2.getLogger("Core");

  static final BlockingDeque<DebuggerAttachEvent> pendingEvents = new LinkedBlockingDeque<DebuggerAttachEvent>();

  public static void startNotifier() {
    DebuggerNotifyThread t = new DebuggerNotifyThread("rebel-debugger-attach-notifier");
    t.start();
  }

  public static void enqueueAttach(int minor, int major, String ideIdentifier) {
    pendingEvents.add(new DebuggerAttachEvent(minor, major, ideIdentifier));
  }

}
