package com.talnolio.javarebel;

/**
 * Holds whether debugger notifications are enabled.
 */
public class DebuggerState {

    /**
     * Volatile so a change made on one thread is seen by RetransformNotifier on other threads.
     */
    public static volatile boolean enabled = false;

}
