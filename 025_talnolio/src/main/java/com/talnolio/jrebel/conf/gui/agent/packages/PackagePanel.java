package com.talnolio.jrebel.conf.gui.agent.packages;

import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Packages tab: the comma separated packages that the agent reloads (rebel.packages) and those
 * it leaves alone (rebel.packages_exclude); an empty field removes the setting.
 */
public class PackagePanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public PackagePanel(PropertyGroup packages) {
    setLayout(new GridLayout(0, 1, 5, 5));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addField(packages, "rebel.packages", "Packages to reload (comma separated, empty for all):");
    addField(packages, "rebel.packages_exclude", "Packages not to reload (comma separated):");
  }

  private void addField(final PropertyGroup packages, final String name, String label) {
    final JTextField field = new JTextField(packages.getProperty(name, ""));
    final boolean[] updating = new boolean[1];
    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void changedUpdate(DocumentEvent e) {
        if (updating[0]) {
          return;
        }
        String text = field.getText().trim();
        if (text.length() == 0) {
          packages.remove(name);
        } else {
          packages.setProperty(name, text);
        }
      }
    });
    packages.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updating[0] = true;
        try {
          field.setText(packages.getProperty(name, ""));
        } finally {
          updating[0] = false;
        }
      }
    });
    add(new JLabel(label));
    add(field);
  }
}
