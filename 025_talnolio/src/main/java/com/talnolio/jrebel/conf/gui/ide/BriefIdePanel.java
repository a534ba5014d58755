package com.talnolio.jrebel.conf.gui.ide;

import com.talnolio.jrebel.conf.bus.wizard.WizardState;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The IDE screen of a wizard started from an IDE: names the IDE, which is already chosen.
 */
public class BriefIdePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public BriefIdePanel(WizardState wizardState) {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("<html><h2>" + wizardState.getIDE().getLabel() + " Configuration</h2>"
        + "The JRebel plugin of " + wizardState.getIDE().getLabel() + " starts your applications with JRebel.</html>"),
        BorderLayout.NORTH);
  }
}
