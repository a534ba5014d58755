package com.talnolio.jrebel.conf.gui.ide;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The IDE screen: the user picks the IDE that the wizard sets up.
 */
public class IdePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public IdePanel(final WizardState wizardState) {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("<html><h2>IDE Configuration</h2>Choose the IDE that you develop in.</html>"), BorderLayout.NORTH);
    final JComboBox ideBox = new JComboBox(IDE.ALL);
    ideBox.setSelectedItem(wizardState.getIDE());
    ideBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        wizardState.setIDE((Item) ideBox.getSelectedItem());
      }
    });
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    row.add(new JLabel("IDE:"));
    row.add(ideBox);
    add(row, BorderLayout.CENTER);
  }
}
