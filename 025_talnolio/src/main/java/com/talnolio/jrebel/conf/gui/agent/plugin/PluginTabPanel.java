package com.talnolio.jrebel.conf.gui.agent.plugin;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The Plugins tab: the plugins embedded in jrebel.jar, each with a check box that turns it on.
 */
public class PluginTabPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  public PluginTabPanel(final PluginConfig plugins) {
    setLayout(new BorderLayout());
    // Plugins without a name are not listed, as on the IDE plug-ins' Plugins page.
    final List<PluginInfo> infos = new ArrayList<PluginInfo>();
    for (PluginInfo info : PluginManager.getAllPlugins()) {
      if (info.getName() != null) {
        infos.add(info);
      }
    }
    final AbstractTableModel model = new AbstractTableModel() {
      private static final long serialVersionUID = 1L;

      public int getRowCount() {
        return infos.size();
      }

      public int getColumnCount() {
        return 3;
      }

      public String getColumnName(int column) {
        return new String[] {"Enabled", "Plugin", "Description"}[column];
      }

      public Class<?> getColumnClass(int column) {
        return column == 0 ? Boolean.class : String.class;
      }

      public Object getValueAt(int row, int column) {
        PluginInfo info = infos.get(row);
        if (column == 0) {
          return plugins.isEnabledEmbeddedPlugin(info.getId());
        }
        return column == 1 ? info.getName() : info.getDescription();
      }

      public boolean isCellEditable(int row, int column) {
        return column == 0;
      }

      public void setValueAt(Object value, int row, int column) {
        plugins.setEnabledEmbeddedPlugin(infos.get(row).getId(), (Boolean) value);
      }
    };
    plugins.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        model.fireTableDataChanged();
      }
    });
    add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
  }
}
