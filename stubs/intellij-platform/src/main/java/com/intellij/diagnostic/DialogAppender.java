// Compile-only stand-in for the IntelliJ platform class com.intellij.diagnostic.DialogAppender (newer than openapi
// 7.0.3); the IDE provides the real one, the log appender that feeds the IDE's error dialog. Here only its private
// conversion of a logged message and throwable to an IdeaLoggingEvent, which callers reach by reflection.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.IdeaLoggingEvent;

public class DialogAppender {

  private static IdeaLoggingEvent extractLoggingEvent(Object message, Throwable throwable) {
    if (message instanceof IdeaLoggingEvent) {
      return (IdeaLoggingEvent) message;
    }
    return new IdeaLoggingEvent(message == null ? "" : message.toString(), throwable);
  }
}
