package com.talnolio.javarebel.idea.plugin.facet.table;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table of the active remote servers that every module synchronizes to: one column with
 * the server's name or URL. Rows keep the order of the constructor's list.
 */
public class InstanceServersTableModel extends AbstractTableModel {

  private final List<RemoteServerConfiguration> view;

  public InstanceServersTableModel(List<RemoteServerConfiguration> servers) {
    this.view = new ArrayList<>(servers);
  }

  @Override
  public int getRowCount() {
    return view.size();
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  public RemoteServerConfiguration getServerAt(int row) {
    return view.get(row);
  }

  @Override
  public Object getValueAt(int row, int column) {
    return view.get(row).getNameOrUrl();
  }

  @Override
  public String getColumnName(int column) {
    return "Server";
  }
}
