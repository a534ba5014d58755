// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.components.JBScrollPane (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

public class JBScrollPane extends JScrollPane {

  public JBScrollPane() {
  }

  public JBScrollPane(Component view) {
    super(view);
  }
}
