package com.talnolio.javarebel.idea.plugin.settings;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Text pane for a pasted license code, shown inside the given scroll pane; a newly set code is
 * shown from its start.
 */
public class LicenseCodeTextArea extends JTextPane {

  private final JScrollPane scrollPane;

  public LicenseCodeTextArea(JScrollPane scrollPane) {
    this.scrollPane = scrollPane;
  }

  @Override
  public void setText(String text) {
    super.setText(text);
    setCaretPosition(0);
    scrollPane.getVerticalScrollBar().setValue(0);
  }
}
