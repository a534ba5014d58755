// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.impl.DebuggerSession (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.impl;

public abstract class DebuggerSession {

  public abstract DebuggerStateManager getContextManager();

  public abstract void stepOut();
}
