package com.talnolio.javarebel;

/**
 * Holds no state; both methods hand the Runnable straight to StartStopCallbacks.
 */
public class SDKXRebelIntegration {

    /**
     * Register a callback to be executed when the agent is started.
     */
    public static void registerStartCallback(Runnable r) {
        StartStopCallbacks.addStartCallback(r);
    }

    /**
     * Register a callback to be executed when the agent is stopped.
     */
    public static void registerStopCallback(Runnable r) {
        StartStopCallbacks.addStopCallback(r);
    }
}
