// Compile-only stand-in for the IntelliJ platform class com.intellij.util.ui.JBInsets (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.util.ui;

import java.awt.Insets;

public class JBInsets extends Insets {
  public JBInsets(int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
  }
}
