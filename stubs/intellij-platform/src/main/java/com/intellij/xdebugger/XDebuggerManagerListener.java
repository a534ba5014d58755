// Compile-only stand-in for the IntelliJ platform interface com.intellij.xdebugger.XDebuggerManagerListener (newer
// than openapi 7.0.3); the IDE provides the real one and calls it when debug processes start and stop.
package com.intellij.xdebugger;

public interface XDebuggerManagerListener {

  default void processStarted(XDebugProcess debugProcess) {
  }

  default void processStopped(XDebugProcess debugProcess) {
  }
}
