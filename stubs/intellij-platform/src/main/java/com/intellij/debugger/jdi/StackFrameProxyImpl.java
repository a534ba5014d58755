// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.jdi.StackFrameProxyImpl (not in openapi
// 7.0.3); the IDE provides the real one.
package com.intellij.debugger.jdi;

import com.intellij.debugger.engine.jdi.StackFrameProxy;

public abstract class StackFrameProxyImpl implements StackFrameProxy {
}
