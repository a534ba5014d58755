// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.LightweightWindowEvent (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.ui.popup;

public class LightweightWindowEvent {
  private final Object window;

  public LightweightWindowEvent(Object window) {
    this.window = window;
  }

  public Object getWindow() {
    return window;
  }
}
