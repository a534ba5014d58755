// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.components.JBPanel (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class JBPanel<T extends JBPanel> extends JPanel {

  public JBPanel() {
  }

  public JBPanel(LayoutManager layout) {
    super(layout);
  }
}
