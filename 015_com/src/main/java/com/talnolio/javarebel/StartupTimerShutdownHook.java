/*
 * Shutdown hook thread that adds a final shutdown entry to TraceLog and then writes out all
 * recorded entries.
 */
package com.talnolio.javarebel;

final class StartupTimerShutdownHook extends Thread {
  public void run() {
    TraceLog.record("shutdown");
    TraceLog.dump();
  }
}
