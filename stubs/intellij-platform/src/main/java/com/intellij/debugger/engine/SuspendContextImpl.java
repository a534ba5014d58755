// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.SuspendContextImpl (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.sun.jdi.event.EventSet;

public abstract class SuspendContextImpl implements SuspendContext {

  public abstract EventSet getEventSet();

  public abstract DebugProcessImpl getDebugProcess();

  public abstract ThreadReferenceProxyImpl getThread();
}
