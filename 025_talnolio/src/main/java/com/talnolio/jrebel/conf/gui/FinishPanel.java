package com.talnolio.jrebel.conf.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The last screen: Finish saves the settings.
 */
public class FinishPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public FinishPanel() {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("<html><h2>Configuration complete</h2>"
        + "Press <b>Finish</b> to save the settings and close the wizard.</html>"), BorderLayout.NORTH);
  }
}
