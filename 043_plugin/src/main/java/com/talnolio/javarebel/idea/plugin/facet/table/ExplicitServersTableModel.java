/*
 * Backs a two-column Swing table in which each row is one remote server configuration, with an
 * editable checkbox column and a read-only name column. Row order lives in view and checkbox state
 * lives in enablementBuffer, keyed by configuration. Table edits pass through setValueAt into the
 * column objects, which write the map, so getEnabledServers reflects every toggle.
 */
package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.BooleanTableCellEditor;
import com.intellij.ui.BooleanTableCellRenderer;
import com.intellij.util.containers.HashMap;
import com.intellij.util.ui.ColumnInfo;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.zeroturnaround.common.Pair;

public class ExplicitServersTableModel extends AbstractTableModel {

  /**
   * Keeps rows in the constructor's entry order; the table's row indexes index into this list.
   */
  private final List<RemoteServerConfiguration> view = new ArrayList<>();
  /**
   * Equal configurations share one key here, so their rows show and toggle one flag, and the later
   * entry's initial value wins.
   */
  private final Map<RemoteServerConfiguration, Boolean> enablementBuffer = new HashMap();
  private ColumnInfo[] columns = {new EnabledColumnInfo(), new ServerColumnInfo()};

  public ExplicitServersTableModel(List<Pair<RemoteServerConfiguration, Boolean>> entries) {
    for (Pair<RemoteServerConfiguration, Boolean> entry : entries) {
      view.add(entry.a);
      enablementBuffer.put(entry.a, entry.b);
    }
  }

  @Override
  public int getRowCount() {
    return view.size();
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  public ColumnInfo[] getColumnInfos() {
    return columns;
  }

  public RemoteServerConfiguration getServerAt(int row) {
    return view.get(row);
  }

  @Override
  public Object getValueAt(int row, int column) {
    RemoteServerConfiguration serverConfiguration = view.get(row);
    // Column 1 is the server text; any other column, including 0, is read from the map.
    if (column == 1) {
      return serverConfiguration.getNameOrUrl();
    }
    return enablementBuffer.get(serverConfiguration);
  }

  @Override
  public String getColumnName(int column) {
    // The checkbox column gets an empty header, so the "Enabled" name of its column info is never
    // shown.
    if (column == 0) {
      return "";
    }
    return columns[column].getName();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // For column 0 this stores the new Boolean in enablementBuffer; the event then makes the table
    // repaint that cell.
    columns[columnIndex].setValue(view.get(rowIndex), aValue);
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    // Only the checkbox column is editable, so the table only ever drives setValueAt for column 0.
    return column == 0;
  }

  public List<RemoteServerConfiguration> getEnabledServers() {
    List<RemoteServerConfiguration> result = new ArrayList<>();
    // Iterates the hash map, so the result order need not follow the row order.
    for (Map.Entry<RemoteServerConfiguration, Boolean> entry : enablementBuffer.entrySet()) {
      if (entry.getValue()) {
        result.add(entry.getKey());
      }
    }
    return result;
  }

  /**
   * Non-static because it reads and writes the outer model's enablementBuffer.
   */
  private class EnabledColumnInfo extends ColumnInfo<RemoteServerConfiguration, Boolean> {
    private EnabledColumnInfo() {
      super("Enabled");
    }

    @Override
    public Boolean valueOf(RemoteServerConfiguration serverConf) {
      return enablementBuffer.get(serverConf);
    }

    @Override
    public boolean isCellEditable(RemoteServerConfiguration serverConf) {
      return true;
    }

    @Override
    public Class getColumnClass() {
      return Boolean.class;
    }

    @Override
    public TableCellEditor getEditor(RemoteServerConfiguration serverConf) {
      return new BooleanTableCellEditor();
    }

    @Override
    public TableCellRenderer getRenderer(RemoteServerConfiguration serverConf) {
      return new BooleanTableCellRenderer();
    }

    @Override
    public void setValue(RemoteServerConfiguration serverConf, Boolean value) {
      enablementBuffer.put(serverConf, value);
    }
  }

  private static class ServerColumnInfo extends ColumnInfo<RemoteServerConfiguration, String> {
    private ServerColumnInfo() {
      super("Server");
    }

    @Override
    public String valueOf(RemoteServerConfiguration serverConf) {
      return serverConf.getNameOrUrl();
    }

    @Override
    public TableCellRenderer getRenderer(RemoteServerConfiguration serverConf) {
      return new DefaultTableCellRenderer();
    }

    public Comparator<RemoteServerConfiguration> getComparator() {
      return new Comparator<RemoteServerConfiguration>() {
        public int compare(RemoteServerConfiguration p1, RemoteServerConfiguration p2) {
          // Uses plain String.compareTo on the displayed text, so the order is case-sensitive:
          // "Zeta" sorts before "alpha".
          return p1.getNameOrUrl().compareTo(p2.getNameOrUrl());
        }
      };
    }
  }
}
