// Compile-only stand-in for the IntelliJ platform class com.intellij.xdebugger.XDebugProcess (newer than openapi
// 7.0.3); the IDE provides the real one. Here the process only keeps the session it belongs to.
package com.intellij.xdebugger;

public abstract class XDebugProcess {

  private final XDebugSession session;

  protected XDebugProcess(XDebugSession session) {
    this.session = session;
  }

  public XDebugSession getSession() {
    return session;
  }
}
