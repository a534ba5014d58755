package com.talnolio.javarebel;

/**
 * Shutdown hook registered while a debugger is enabled. It runs the debugger trap once more under
 * the termination thread name, so an attached debugger sees the JVM going down.
 */
final class DebuggerShutdownThread extends Thread {

  DebuggerShutdownThread(String name) {
    super(name);
  }

  @Override
  public void run() {
    DebuggerIntegrationFactory.trap();
  }
}
