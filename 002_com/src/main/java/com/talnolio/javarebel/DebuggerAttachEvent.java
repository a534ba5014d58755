/*
 * Holds one debugger-attach record. When reported, it logs the major and minor numbers and the IDE
 * identifier, and files the identifier as a statistics item.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

class DebuggerAttachEvent {
    private final int minor;
    private final int major;
    private final String ideIdentifier;

    DebuggerAttachEvent(int minor, int major, String ideIdentifier) {
        this.minor = minor;
        this.major = major;
        this.ideIdentifier = ideIdentifier;
    }

    /**
     * Runs on the notifier thread, not on the thread that called notifyAttached.
     */
    void report() {
        DebuggerAttachNotifier.logger.info("Debugger attached major=" + major + ", minor=" + minor + " with IDE identifier '" + ideIdentifier + "'.");
        StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", ideIdentifier);
    }
}
