/*
 * Holds one debugger attach event: a minor and a major version plus an IDE identifier. report()
 * logs all three through the shared Core logger and records a "debugger_attached" statistics item
 * under "debugger", with the identifier as its value.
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

  void report() {
    DebuggerEventQueue.log.info("Debugger attached major=" + major + ", minor=" + minor + " with IDE identifier '" + ideIdentifier + "'.");
    StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", ideIdentifier);
  }

}
