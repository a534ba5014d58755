// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.diagnostic.IdeaLoggingEvent in its newer
// form (getData()) that replaces the openapi 7.0.3 one; the IDE provides the real one. An error logged in the IDE,
// with its throwable and an optional data object (such as a LogMessage).
package com.intellij.openapi.diagnostic;

import java.io.PrintWriter;
import java.io.StringWriter;

public class IdeaLoggingEvent {

  private final String myMessage;

  private final Throwable myThrowable;

  private final Object myData;

  public IdeaLoggingEvent(String message, Throwable throwable) {
    this(message, throwable, null);
  }

  public IdeaLoggingEvent(String message, Throwable throwable, Object data) {
    myMessage = message;
    myThrowable = throwable;
    myData = data;
  }

  public String getMessage() {
    return myMessage;
  }

  public Throwable getThrowable() {
    return myThrowable;
  }

  public String getThrowableText() {
    if (myThrowable == null) {
      return "";
    }
    StringWriter writer = new StringWriter();
    myThrowable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  public Object getData() {
    return myData;
  }

  public String toString() {
    return "IdeaLoggingEvent[message=" + myMessage + ", throwable=" + getThrowableText() + "]";
  }
}
