// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.DebuggerManagerThreadImpl (not in
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerCommandImpl;
import com.intellij.debugger.engine.managerThread.DebuggerManagerThread;

public abstract class DebuggerManagerThreadImpl implements DebuggerManagerThread {

  public abstract void schedule(DebuggerCommandImpl command);
}
