package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The Plugins page: a table of the plugins found in the agent jar, with their enabled flag, above
 * the description of the selected plugin.
 */
public class PluginsSettingsEditor {

  private final PluginsModel pluginsModel = new PluginsModel();
  private final JPanel rootComponent = new JPanel(new BorderLayout());

  public PluginsSettingsEditor() {
    final JTable table = new JTable(pluginsModel);
    final JEditorPane description = new JEditorPane("text/html", "");
    description.setEditable(false);
    description.addHyperlinkListener(new PluginsSettingsHyperlinkListener(this));
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        int row = table.getSelectedRow();
        description.setText(row < 0 ? "" : pluginsModel.getObjectAt(row).getDescription());
      }
    });
    rootComponent.add(new JScrollPane(table), BorderLayout.CENTER);
    rootComponent.add(new JScrollPane(description), BorderLayout.SOUTH);
  }

  public JComponent getRootComponent() {
    return rootComponent;
  }

  public PluginsModel getPluginsModel() {
    return pluginsModel;
  }

  /**
   * Column 0 holds the Boolean enabled flag, column 1 the plugin name; rows start from the stored
   * enablement.
   */
  public static class PluginsModel extends DefaultTableModel {
    private final List<PluginInfo> plugins = new ArrayList<PluginInfo>();

    PluginsModel() {
      super(new Object[] {"Enabled", "Agent plugins"}, 0);
      for (PluginInfo info : PluginUtil.loadPluginsInformation(new File(JRebelSettingsState.getRebelPath()))) {
        plugins.add(info);
        addRow(new Object[] {JRebelConfiguration.getDefault().isPluginEnabled(info), info.getName()});
      }
    }

    public PluginInfo getObjectAt(int row) {
      return plugins.get(row);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }
  }
}
