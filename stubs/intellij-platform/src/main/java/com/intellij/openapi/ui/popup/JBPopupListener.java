// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.ui.popup.JBPopupListener in its newer form
// (LightweightWindowEvent callbacks) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.ui.popup;

public interface JBPopupListener {

  default void beforeShown(LightweightWindowEvent event) {
  }

  default void onClosed(LightweightWindowEvent event) {
  }
}
