// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.impl.DebuggerStateManager (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.impl;

public abstract class DebuggerStateManager {

  public abstract void setState(DebuggerContextImpl context, int state, int event, String description);
}
