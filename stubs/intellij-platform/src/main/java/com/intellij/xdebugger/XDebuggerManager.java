// Compile-only stand-in for the IntelliJ platform class com.intellij.xdebugger.XDebuggerManager (newer than openapi
// 7.0.3); the IDE provides the real one and publishes debug process events on TOPIC.
package com.intellij.xdebugger;

import com.intellij.util.messages.Topic;

public abstract class XDebuggerManager {

  public static final Topic<XDebuggerManagerListener> TOPIC =
      new Topic<XDebuggerManagerListener>("XDebuggerManager events", XDebuggerManagerListener.class);
}
