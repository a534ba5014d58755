package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tab of on/off agent settings: one check box per setting name, bound to its group.
 */
class SwitchPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  SwitchPanel(final PropertyGroup group, String... names) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    for (final String name : names) {
      final JCheckBox box = new JCheckBox(name, group.getBoolean(name, false));
      box.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          group.setProperty(name, String.valueOf(box.isSelected()));
        }
      });
      group.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          box.setSelected(group.getBoolean(name, false));
        }
      });
      add(box);
    }
  }
}
