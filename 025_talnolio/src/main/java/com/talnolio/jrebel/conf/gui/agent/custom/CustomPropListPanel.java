package com.talnolio.jrebel.conf.gui.agent.custom;

import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The Custom tab: any other agent settings, as a name/value table with Add and Remove.
 */
public class CustomPropListPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final PropertyGroup custom;
  private final List<String> names = new ArrayList<String>();
  private final JTable table;

  private final AbstractTableModel model = new AbstractTableModel() {
    private static final long serialVersionUID = 1L;

    public int getRowCount() {
      return names.size();
    }

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int column) {
      return column == 0 ? "Name" : "Value";
    }

    public Object getValueAt(int row, int column) {
      String name = names.get(row);
      return column == 0 ? name : custom.getProperty(name);
    }

    public boolean isCellEditable(int row, int column) {
      return column == 1;
    }

    public void setValueAt(Object value, int row, int column) {
      custom.setProperty(names.get(row), String.valueOf(value));
    }
  };

  public CustomPropListPanel(PropertyGroup custom) {
    this.custom = custom;
    setLayout(new BorderLayout());
    table = new JTable(model);
    add(new JScrollPane(table), BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton addButton = new JButton("Add");
    JButton removeButton = new JButton("Remove");
    buttons.add(addButton);
    buttons.add(removeButton);
    add(buttons, BorderLayout.SOUTH);
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String name = JOptionPane.showInputDialog(CustomPropListPanel.this, "Setting name:");
        if (name != null && name.trim().length() > 0) {
          CustomPropListPanel.this.custom.setProperty(name.trim(), "");
          reload();
        }
      }
    });
    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        if (row >= 0) {
          CustomPropListPanel.this.custom.remove(names.get(row));
          reload();
        }
      }
    });
    custom.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        reload();
      }
    });
    reload();
  }

  private void reload() {
    names.clear();
    names.addAll(custom.stringPropertyNames());
    Collections.sort(names);
    model.fireTableDataChanged();
  }
}
