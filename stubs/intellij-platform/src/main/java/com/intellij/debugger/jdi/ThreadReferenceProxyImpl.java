// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.jdi.ThreadReferenceProxyImpl (not in
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.jdi;

import com.intellij.debugger.engine.jdi.ThreadReferenceProxy;

public abstract class ThreadReferenceProxyImpl implements ThreadReferenceProxy {
}
