// Compile-only stand-in for the IntelliJ platform interface com.intellij.xdebugger.XDebugSession (newer than openapi
// 7.0.3); the IDE provides the real one. Only the members that the plug-in parts call.
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

/** A running debug session. */
public interface XDebugSession {
  Project getProject();

  XDebugProcess getDebugProcess();

  String getSessionName();

  boolean isStopped();
}
