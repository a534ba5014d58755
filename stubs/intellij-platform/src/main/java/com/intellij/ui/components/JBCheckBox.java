// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.components.JBCheckBox (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

public class JBCheckBox extends JCheckBox {

  public JBCheckBox() {
  }

  public JBCheckBox(String text) {
    super(text);
  }

  public JBCheckBox(String text, boolean selected) {
    super(text, selected);
  }
}
