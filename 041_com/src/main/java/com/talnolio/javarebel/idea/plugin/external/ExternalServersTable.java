/*
 * Striped, single-selection table over ExternalServersTableModel whose constructor sizes each
 * column according to the kind of ColumnInfo it holds. The enabled column is locked to a
 * checkbox's preferred width, and the server column starts at the width of a twenty-digit label.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ui.table.JBTable;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

public class ExternalServersTable extends JBTable {

  public ExternalServersTable(ExternalServersTableModel model) {
    super(model);
    alternateBackgroundColor();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setColumnWidths(model);
  }

  private void alternateBackgroundColor() {
    this.setStriped(true);
  }

  private void setColumnWidths(final ExternalServersTableModel model) {
    for (int i = 0; i < model.getColumnCount(); i++) {
      // Setting the minimum, maximum and preferred sizes to one width keeps the checkbox column
      // from being resized.
      if (model.getColumnInfo(i) instanceof EnabledColumnInfo) {
        JCheckBox checkBox =   new JCheckBox();
        final int width =  checkBox.getPreferredSize().width;
        final TableColumn column = this.getColumnModel().getColumn(i);
        column.setWidth(width);
        column.setPreferredWidth(width);
        column.setMinWidth(width);
        column.setMaxWidth(width);
      }
      if (model.getColumnInfo(i) instanceof ServerColumnInfo) {
        final int width =  new JLabel("12345678901234567890").getPreferredSize().width;
        final TableColumn column = this.getColumnModel().getColumn(i);
        column.setPreferredWidth(width);
        // The server column can grow to 100 pixels beyond its preferred width, but no further.
        column.setMaxWidth(width + 100);
      }
    }
  }
}
