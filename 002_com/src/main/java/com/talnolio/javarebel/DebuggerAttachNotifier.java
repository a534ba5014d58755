/*
 * Callers queue attach events on an unbounded deque without waiting. A separate daemon thread,
 * started by startNotifier, takes them off the shared deque and reports each one in arrival order.
 */
package com.talnolio.javarebel;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class DebuggerAttachNotifier {
    static final Logger2 logger = Logger2.getLogger("Core");
    static final BlockingDeque<DebuggerAttachEvent> pendingEvents = new LinkedBlockingDeque<DebuggerAttachEvent>();

    /**
     * Each call starts one more thread draining the same deque.
     */
    public static void startNotifier() {
        new NotifierThread("rebel-debugger-attach-notifier").start();
    }

    public static void notifyAttached(int minor, int major, String ideIdentifier) {
        pendingEvents.add(new DebuggerAttachEvent(minor, major, ideIdentifier));
    }
}
