/*
 * Table model for choosing JRebel plugins. It loads plugin descriptors from the jar path, puts
 * those matching the selected category into the inherited view list, and keeps each plugin's
 * checkbox state in a local buffer keyed by plugin id. The buffer is first filled from the default
 * JRebelConfiguration. Checkbox edits and enableRows change only the buffer, and isEnabled reads
 * from it. Column 0 is the checkbox and column 1 is the name, sorted ascending by name at
 * construction.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.UIUtil;
import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginCategory;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.Comparator;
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

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelPluginTableModel extends PluginTableModel {

  /**
   * Buffer for enabled/disabled status of plugins in the table.
   */
  private final Map<String, Boolean> localEnablementBuffer = new HashMap<String, Boolean>();

  /**
   * All the JRebel plugins the IDEA client knows about.
   */
  private Collection<PluginInfo> myInstalled;

  /**
   * Category meaning "no restriction". isPluginDescriptorAccepted lets every descriptor through
   * while it is selected.
   */
  private static final Item ALL_PLUGINS = new Item("all", "All plugins");

  private static final Item SERVER_PLUGINS = PluginCategory.SERVER;

  private static final Item FRAMEWORK_PLUGINS = PluginCategory.FRAMEWORK;

  private static final Item MISC_PLUGINS = PluginCategory.MISC;

  /**
   * The category choices, with the All entry first.
   */
  public static final Item[] ENABLED_VALUES = new Item[] {ALL_PLUGINS, SERVER_PLUGINS, FRAMEWORK_PLUGINS
                                                          , MISC_PLUGINS};


  private Item mySelectedCategory = ALL_PLUGINS;

  /**
   * Columns must be set before refresh, and refresh must fill view before reset. The field
   * initialiser has already selected ALL_PLUGINS, so the buffer is filled for every loaded plugin.
   */
  public JRebelPluginTableModel() {
    super.columns = new ColumnInfo[] {
      new EnabledColumnInfo(),
      new JRebelPluginColumnInfo()
    };
    refresh();
    reset(view);
    setSortKey(new RowSorter.SortKey(getNameColumn(), SortOrder.ASCENDING));
  }

  /**
   * Refresh the list of JRebel plugins from the disk.
   */
  @Override
  public void refresh() {

    // Replaces the descriptor list. The enablement buffer is not cleared, so earlier checkbox
    // states for ids that still exist carry over.
    myInstalled = PluginUtil.loadPluginsInformation(new File(JRebelSettingsComponent.getInstance().getRebelPath()));

    view.clear();

    for (PluginInfo descriptor : myInstalled) {
      if (isPluginDescriptorAccepted(descriptor)) {
        view.add(descriptor);
      }
    }
    sort();
  }


  /**
   * Append a new plugin to the plugin table.
   *
   * @param descriptor of the plugin to add.
   */
  public void appendOrUpdateDescriptor(PluginInfo descriptor) {
    // Adds the descriptor to both lists as given, with no check for an existing one. It marks the
    // descriptor enabled, overriding any buffered value for that id, and does not re-sort.
    myInstalled.add(descriptor);
    view.add(descriptor);
    setEnabled(descriptor, true);
    fireTableDataChanged();
  }

  /**
   * Must match the position of EnabledColumnInfo in the columns array.
   */
  public static int getCheckboxColumn() {
    return 0;
  }

  @Override
  public int getNameColumn() {
    return 1;
  }

  public Object getRowValue(int rowIndex) {
    // Not implemented.
    return null;
  }

  @Override
  public void updatePluginsList(final List<PluginInfo> list) {
    for (PluginInfo descriptor : list) {
      view.add(descriptor);
      setEnabled(descriptor);
    }
    fireTableDataChanged();
    sort();
  }

  private void reset(List<PluginInfo> list) {
    for (PluginInfo descriptor : list) {
      setEnabled(descriptor);
    }
  }

  /**
   * Reads the configured state, so any earlier local edit for this id is overwritten.
   */
  private void setEnabled(PluginInfo descriptor) {
    final Boolean enabled = JRebelConfiguration.getDefault().isPluginEnabled(descriptor);
    setEnabled(descriptor, enabled);
  }

  private void setEnabled(final PluginInfo descriptor, final boolean enabled) {
    final String pluginId = descriptor.getId();
    localEnablementBuffer.put(pluginId, enabled);
  }

  @Override
  public void filter(final List<PluginInfo> filtered) {
    // Rebuilds view from the filtered list before the superclass is told about it, then sorts the
    // result.
    view.clear();
    for (PluginInfo descriptor : filtered) {
      view.add(descriptor);
    }
    super.filter(filtered);
    sort();
  }

  /**
   * Only plugins already in the buffer take the new value. An unknown id is stored as false. For
   * example, with value TRUE, a buffered id becomes true, while an id missing from the buffer
   * becomes false.
   */
  public void enableRows(PluginInfo[] descriptors, Boolean value) {
    for (PluginInfo descriptor : descriptors) {
      final String id = descriptor.getId();
      Boolean enabled = localEnablementBuffer.get(id) == null ? Boolean.FALSE : value;
      localEnablementBuffer.put(id, enabled);
    }
  }

  /**
   * A missing or null entry counts as disabled.
   */
  public boolean isEnabled(String pluginId) {
    Boolean isEnabled = localEnablementBuffer.get(pluginId);
    return isEnabled != null && (boolean) isEnabled;
  }

  public RowSorter.SortKey getDefaultSortKey() {
    return null;
  }

  /**
   * Stores the category first, so the text filter that follows applies it through
   * isPluginDescriptorAccepted.
   */
  public void setEnabledFilter(final Item group, final String filter) {
    mySelectedCategory = group;
    filter(filter);
  }

  public boolean isPluginDescriptorAccepted(final PluginInfo descriptor) {
    // Any category other than ALL_PLUGINS must equal the descriptor's category under Item.equals.
    if (!mySelectedCategory.equals(ALL_PLUGINS)) {
      return descriptor.getCategory().equals(mySelectedCategory);
    }
    return true;
  }

  /**
   * Enabled column checkbox.
   */
  class EnabledColumnInfo extends ColumnInfo<PluginInfo, Boolean> {

    public EnabledColumnInfo() {
      super("Enabled");
    }

    /**
     * Returns null for ids not in the buffer.
     */
    public Boolean valueOf(PluginInfo descriptor) {
      return localEnablementBuffer.get(descriptor.getId());
    }

    public boolean isCellEditable(PluginInfo o) {
      return true;
    }

    public Class getColumnClass() {
      return Boolean.class;
    }

    @Override
    public TableCellEditor getEditor(PluginInfo o) {
      return new BooleanTableCellEditor();
    }

    @Override
    public TableCellRenderer getRenderer(PluginInfo descriptor) {
      return new BooleanTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                               int column) {
          // A null value is drawn as checked. A descriptor with no buffer entry therefore looks
          // enabled while isEnabled returns false for it.
          value = value == null ? Boolean.TRUE : value;
          return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
      };
    }

    @Override
    public void setValue(PluginInfo descriptor, Boolean value) {
      String currentPluginId = descriptor.getId();
      // Same rule as enableRows: checking a plugin that has no buffer entry stores false.
      Boolean enabled = localEnablementBuffer.get(currentPluginId) == null ? Boolean.FALSE : value;
      localEnablementBuffer.put(currentPluginId, enabled);
    }
  }

  /**
   * JRebel plugin name column.
   */
  static class JRebelPluginColumnInfo extends ColumnInfo<PluginInfo, String> {

    public JRebelPluginColumnInfo() {
      super("JRebel plugins");
    }

    public String valueOf(PluginInfo descriptor) {
      return descriptor.toString();
    }

    @Override
    public TableCellRenderer getRenderer(PluginInfo p) {
      return new JRebelPluginNameRenderer(p);
    }

    /**
     * Compares lowercase names when both are present, otherwise lowercase ids when both are
     * present, and otherwise treats the pair as equal. For example, "Spring" and "hibernate"
     * compare as "spring" and "hibernate", so hibernate sorts first.
     */
    public Comparator getComparator() {
      return new Comparator<PluginInfo>() {
        public int compare(PluginInfo pluginInfo1, PluginInfo pluginInfo2) {
          if ((pluginInfo1.getName() != null) && (pluginInfo2.getName() != null)) {
            return pluginInfo1.getName().toLowerCase().compareTo(pluginInfo2.getName().toLowerCase());
          } else if ((pluginInfo1.getId() != null) && (pluginInfo2.getId() != null)) {
            return pluginInfo1.getId().toLowerCase().compareTo(pluginInfo2.getId().toLowerCase());
          } else {
            return 0;
          }
        }
      };
    }
  }

  /**
   * Draws one descriptor's row as its name on the left and its id on the right in a smaller font.
   * It ignores the cell value and uses the descriptor given at construction.
   */
  static class JRebelPluginNameRenderer extends DefaultTableCellRenderer {
    private JLabel myNameLabel = new JLabel();
    private JLabel myBundledLabel = new JLabel();
    private JPanel myPanel = new JPanel(new BorderLayout());
    private final PluginInfo myDescriptor;

    public JRebelPluginNameRenderer(final  PluginInfo descriptor) {
      myDescriptor = descriptor;

      myNameLabel.setFont(UIUtil.getLabelFont());
      myBundledLabel.setFont(UIUtil.getLabelFont(UIUtil.FontSize.SMALL));
      myPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 1));
      myNameLabel.setOpaque(true);
      myPanel.add(myNameLabel, BorderLayout.WEST);
      myPanel.add(myBundledLabel, BorderLayout.EAST);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus, final int row,
                                                   final int column) {
      // The superclass call is made only to get the table's selection and stripe colours, which
      // are then copied onto the panel and labels.
      final Component orig = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      myNameLabel.setText(myDescriptor.getName());
      myBundledLabel.setText(myDescriptor.getId());

      final Color fg = orig.getForeground();
      final Color bg = orig.getBackground();
      // The id is light grey except on a selected row, where it takes the selection foreground.
      final Color grayedFg = isSelected ? fg : Color.LIGHT_GRAY;
      myPanel.setBackground(bg);
      myNameLabel.setBackground(bg);
      myNameLabel.setForeground(fg);
      myBundledLabel.setForeground(grayedFg);

      return myPanel;
    }
  }

}
