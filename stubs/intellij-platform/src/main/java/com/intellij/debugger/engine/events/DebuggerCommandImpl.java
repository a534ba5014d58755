// Compile-only stand-in for the IntelliJ platform class com.intellij.debugger.engine.events.DebuggerCommandImpl (not in
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.debugger.engine.events;

import com.intellij.debugger.engine.managerThread.DebuggerCommand;

public abstract class DebuggerCommandImpl implements DebuggerCommand {
}
