/*
 * Table model for the JRebel plugin list shown in settings, with an enabled checkbox column and a
 * name column. Plugin descriptors are read from the JRebel jar at the configured path. The enabled
 * state lives in myEnabled keyed by plugin id and is seeded from the default JRebelConfiguration
 * profile; edits in the table change only this map. The category chosen in setEnabledFilter
 * decides through isPluginDescriptorAccepted which descriptors refresh puts into the inherited
 * view list. The constructor must build the columns, fill the view and seed the states before it
 * sets the sort key.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.settings.plugin.Item;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginCategory;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JRebelPluginTableModel extends PluginTableModel {
  private final Map<String, Boolean> myEnabled = new HashMap<String, Boolean>();
  /**
   * Static, so it is shared by all instances; each refresh replaces it with a fresh load from the
   * jar.
   */
  private static Collection<PluginInfo> myInstalled;

  private static final Item ALL_PLUGINS      = new Item("all",    "All plugins");
  private static final Item SERVER_PLUGINS   = PluginCategory.SERVER;
  private static final Item FRAMEWORK_PLUGINS = PluginCategory.FRAMEWORK;
  private static final Item MISC_PLUGINS   = PluginCategory.MISC;

  /**
   * Filter choices, with ALL_PLUGINS accepting every category.
   */
  public static final Item[] ENABLED_VALUES = {
    ALL_PLUGINS, SERVER_PLUGINS, FRAMEWORK_PLUGINS, MISC_PLUGINS };

  private Item mySelectedCategory = ALL_PLUGINS;

  public JRebelPluginTableModel() {
    // Index 0 is the checkbox and index 1 the name, matching getCheckboxColumn and getNameColumn.
    super.columns = new ColumnInfo[]{new EnabledColumnInfo(), new JRebelPluginColumnInfo()};
    refresh();
    reset(view);
    setSortKey(new RowSorter.SortKey(getNameColumn(), SortOrder.ASCENDING));
  }

   public void refresh() {
    // Reads the jar again on each call and rebuilds view using only the currently selected
    // category.
    myInstalled = PluginUtil.loadPluginsInformation(new File(JRebelSettingsComponent.getInstance().getRebelPath()));
     view.clear();
    for (PluginInfo descriptor : myInstalled) {
      if (isPluginDescriptorAccepted(descriptor)) {
        view.add(descriptor);
      }
    }
  }

  public void appendOrUpdateDescriptor(PluginInfo descriptor) {
    myInstalled.add(descriptor);
    view.add(descriptor);
    // New descriptors are marked enabled whatever the configuration says, unlike
    // updatePluginsList.
    setEnabled(descriptor, true);
    fireTableDataChanged();
  }

  public static int getCheckboxColumn() {
    return 0;
  }

  public int getNameColumn() {
    return 1;
  }

  public void updatePluginsList(final List<PluginInfo> list) {
    for (PluginInfo descriptor : list) {
      view.add(descriptor);
      // Takes the state stored in the configuration, falling back to the descriptor default.
      setEnabled(descriptor);
    }
    fireTableDataChanged();
  }

  /**
   * Set or update current enabled state according to plugin's enabled status
   * at rebel.properties file
   */
  private void reset(List<PluginInfo> list) {
    for (PluginInfo descriptor : list) {
      setEnabled(descriptor);
    }
  }

  private void setEnabled(PluginInfo descriptor) {
    boolean enabled = JRebelConfiguration.getDefault().isPluginEnabled(descriptor);
    setEnabled(descriptor, enabled);
  }

  private void setEnabled(PluginInfo descriptor, boolean enabled) {
    final String pluginId = descriptor.getId();
    myEnabled.put(pluginId, enabled);
  }

  public void filter(List<PluginInfo> filtered) {
    view.clear();
    for (PluginInfo descriptor : filtered) {
      view.add(descriptor);
    }
    super.filter(filtered);
  }

  public void enableRows(PluginInfo[] descriptors, Boolean value) {
    for (PluginInfo descriptor : descriptors) {
      String id = descriptor.getId();
      // An id with no entry yet is stored as false whatever value is passed; known ids take the
      // value.
      Boolean enabled = myEnabled.get(id) == null ? Boolean.FALSE : value;
      myEnabled.put(id, enabled);
    }
  }

  public boolean isEnabled(String pluginId) {
    Boolean enabled = myEnabled.get(pluginId);
    // Ids never seen count as disabled.
    return enabled != null && enabled.booleanValue();
  }

  public Object getRowValue(int i) {
    return null;
  }

  public RowSorter.SortKey getDefaultSortKey() {
    return null;
  }

  public void setEnabledFilter(Item group, String filter) {
    mySelectedCategory = group;
    filter(filter);
  }

  public boolean isPluginDescriptorAccepted(PluginInfo descriptor) {
    // Any category other than ALL_PLUGINS keeps only descriptors whose category equals it.
    if (!mySelectedCategory.equals(ALL_PLUGINS)) {
      return descriptor.getCategory().equals(mySelectedCategory);
    }
    return true;
  }

  class EnabledColumnInfo extends ColumnInfo<PluginInfo, Boolean> {
    public EnabledColumnInfo() {
      super("Enabled");
    }

    public Boolean valueOf(PluginInfo descriptor) {
      return myEnabled.get(descriptor.getId());
    }

    @Override
    public boolean isCellEditable(PluginInfo descriptor) {
      return true;
    }

    public Class getColumnClass() {
      return Boolean.class;
    }

    @Override
    public TableCellEditor getEditor(PluginInfo descriptor) {
      return new BooleanTableCellEditor();
    }

    @Override
    public TableCellRenderer getRenderer(PluginInfo descriptor) {
      return new BooleanTableCellRenderer() {
        @Override public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                 final boolean selected, final boolean focused,
                                                                 final int row, final int column) {
          // A plugin with no state entry is drawn as checked.
          return super.getTableCellRendererComponent(table, value == null ? Boolean.TRUE : value, selected, focused, row, column);
        }
      };
    }

    public void setValue(PluginInfo descriptor, Boolean value) {
      final String currentPluginId = descriptor.getId();
      // Same rule as enableRows: an unknown id is stored as false, a known one takes the edited
      // value.
      Boolean enabled = myEnabled.get(currentPluginId) == null ? Boolean.FALSE : value;
      myEnabled.put(currentPluginId, enabled);
    }
  }

  class JRebelPluginColumnInfo extends ColumnInfo<PluginInfo, String> {
    public JRebelPluginColumnInfo() {
      super("JRebel plugins");
    }

    public String valueOf(PluginInfo descriptor) {
      return descriptor.toString();
    }

    @Override
    public TableCellRenderer getRenderer(PluginInfo descriptor) {
      return new JRebelPluginNameRenderer(descriptor);
    }

  }

  /**
   * Built per descriptor. It shows the name on the left and the id on the right in a smaller font,
   * with the id greyed unless the row is selected.
   */
  class JRebelPluginNameRenderer extends DefaultTableCellRenderer {
    private JLabel myNameLabel = new JLabel();
    private JLabel myBundledLabel = new JLabel();
    private JPanel myPanel = new JPanel(new BorderLayout());

    private final PluginInfo myDescriptor;

    public JRebelPluginNameRenderer(PluginInfo descriptor) {
      myDescriptor = descriptor;
      myNameLabel.setFont(UIUtil.getLabelFont());
      myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
      myPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 1));
      myNameLabel.setOpaque(true);
      myPanel.add(myNameLabel, BorderLayout.WEST);
      myPanel.add(myBundledLabel, BorderLayout.EAST);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The superclass call supplies the table's selection colours, which are then copied onto the
      // panel and labels.
      final Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      myNameLabel.setText(myDescriptor.getName());
      myBundledLabel.setText(myDescriptor.getId());
      final Color fg = orig.getForeground();
      final Color bg = orig.getBackground();
      final Color grayedFg = isSelected ? fg : Color.LIGHT_GRAY;
      myPanel.setBackground(bg);
      myNameLabel.setBackground(bg);
      myBundledLabel.setForeground(grayedFg);
      return myPanel;
    }
  }
}
