/*
 * Swing table model for external servers, with one row per ServerWithDomains loaded from
 * servers.xml in the JRebel user home directory when the model is constructed. Each column call is
 * passed to the ColumnInfo at that index, which reads or writes the row's server. Adding or
 * removing a server changes the in-memory list, writes the whole list back through the store, then
 * fires the matching row event.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.util.ui.ColumnInfo;
import com.talnolio.serversetup.ide.store.ExternalServerStore;
import com.talnolio.serversetup.ide.store.ServerWithDomains;

import java.io.File;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class ExternalServersTableModel extends AbstractTableModel {

  /**
   * Column order matters: disableJrebelOnServer writes to index 0, which must stay the
   * EnabledColumnInfo.
   */
  private ColumnInfo[] columns = {
    new EnabledColumnInfo(),
    new ServerColumnInfo(),
    new ScriptOrDomainsColumnInfo()
  };

  private List<ServerWithDomains> servers;
  private final ExternalServerStore store =
      new ExternalServerStore(new File(JRebelCommon.getUserHomeDir(), "servers.xml"));

  public ExternalServersTableModel() {
    servers = store.load();
  }

  public int getRowCount() {
    return servers.size();
  }

  public int getColumnCount() {
    return columns.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return columns[columnIndex].valueOf(servers.get(rowIndex));
  }

  public String getColumnName(int index) {
    return columns[index].getName();
  }

  public Class getColumnClass(int index) {
    return columns[index].getColumnClass();
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columns[columnIndex].isCellEditable(servers.get(rowIndex));
  }

  /**
   * Only notifies listeners of the changed cell; the list is not saved here.
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    columns[columnIndex].setValue(servers.get(rowIndex), aValue);
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  public ColumnInfo getColumnInfo(int index) {
    return columns[index];
  }

  /**
   * The whole list is saved on every add. The insert event covers only the new last row;
   * with three servers after the add, that is row 2.
   */
  public void addServer(ServerWithDomains server) {
    servers.add(server);
    saveServers();
    fireTableRowsInserted(servers.size() - 1, servers.size() - 1);
  }

  /**
   * The order matters: the enabled flag is cleared while the row still exists at this index, then
   * the row is removed, the list is saved and the delete event is fired for the same index.
   */
  public void removeServer(final int index) {
        disableJrebelOnServer(index);
    servers.remove(index);
    saveServers();
    fireTableRowsDeleted(index, index);
  }

    /**
     * Turns off enable checkbox in table. This will perform un-configuring
     * @param index server index
     */
    private void disableJrebelOnServer(int index) {
        setValueAt(false, index, 0);
    }

  private void saveServers() {
    store.save(servers);
  }

    public ServerWithDomains getServerAt(int index) {
       return servers.get(index);
    }
}
