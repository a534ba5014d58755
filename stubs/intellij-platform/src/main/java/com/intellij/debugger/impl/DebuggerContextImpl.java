// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.impl.DebuggerContextImpl (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.impl;

import com.intellij.debugger.DebuggerContext;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;

public abstract class DebuggerContextImpl implements DebuggerContext {

  public static DebuggerContextImpl createDebuggerContext(DebuggerSession session, SuspendContextImpl context, ThreadReferenceProxyImpl threadProxy, StackFrameProxyImpl frameProxy) {
    throw new UnsupportedOperationException("provided by the IDE");
  }

  public abstract DebugProcessImpl getDebugProcess();
}
