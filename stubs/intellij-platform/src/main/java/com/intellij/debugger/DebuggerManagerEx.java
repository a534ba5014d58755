// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.DebuggerManagerEx (not in openapi 7.0.3);
// the IDE provides the real one.
package com.intellij.debugger;

import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.openapi.project.Project;

public abstract class DebuggerManagerEx extends DebuggerManager {

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return (DebuggerManagerEx) DebuggerManager.getInstance(project);
  }

  public abstract DebuggerContextImpl getContext();
}
