// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.EditorNotificationPanel (newer than openapi
// 7.0.3); the IDE provides the real one. Here a plain panel: the text, then the action links.
package com.intellij.ui;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditorNotificationPanel extends JPanel {

  public enum Status {
    Info, Success, Warning, Error
  }

  private final JLabel text = new JLabel();

  public EditorNotificationPanel(Status status) {
    super(new FlowLayout(FlowLayout.LEFT));
    add(text);
  }

  public void setText(String text) {
    this.text.setText(text);
  }

  public HyperlinkLabel createActionLabel(String text, Runnable action) {
    HyperlinkLabel label = new HyperlinkLabel(text);
    label.addHyperlinkListener(e -> action.run());
    add(label);
    return label;
  }
}
