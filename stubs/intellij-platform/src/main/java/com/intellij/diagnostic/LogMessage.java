// Compile-only stand-in for the IntelliJ platform class com.intellij.diagnostic.LogMessage (newer than openapi 7.0.3);
// the IDE provides the real one. The data of an IdeaLoggingEvent: the error's throwable and its attachments.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogMessage {

  private final Throwable myThrowable;

  private final List<Attachment> myAttachments;

  public LogMessage(Throwable throwable, Attachment... attachments) {
    myThrowable = throwable;
    myAttachments = new ArrayList<Attachment>(Arrays.asList(attachments));
  }

  public Throwable getThrowable() {
    return myThrowable;
  }

  public List<Attachment> getAllAttachments() {
    return Collections.unmodifiableList(myAttachments);
  }
}
