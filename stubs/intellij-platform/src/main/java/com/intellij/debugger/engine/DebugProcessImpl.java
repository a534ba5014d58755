// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.DebugProcessImpl (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.events.DebuggerCommandImpl;

public abstract class DebugProcessImpl implements DebugProcess {

  public abstract DebuggerManagerThreadImpl getManagerThread();

  public abstract ResumeCommand createStepOutCommand(SuspendContextImpl suspendContext);

  public abstract ResumeCommand createStepIntoCommand(SuspendContextImpl suspendContext, boolean ignoreFilters, RequestHint.SmartStepFilter smartStepFilter);

  public abstract ResumeCommand createStepOverCommand(SuspendContextImpl suspendContext, boolean ignoreBreakpoints);

  public abstract class ResumeCommand extends DebuggerCommandImpl {
  }
}
