// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.diagnostic.Attachment (newer than openapi
// 7.0.3); the IDE provides the real one. A named text that goes with an error report.
package com.intellij.openapi.diagnostic;

public class Attachment {

  private final String myName;

  private final String myDisplayText;

  public Attachment(String name, String displayText) {
    myName = name;
    myDisplayText = displayText;
  }

  public String getName() {
    return myName;
  }

  public String getDisplayText() {
    return myDisplayText;
  }
}
