package com.talnolio.javarebel.idea.plugin.facet.table;

import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.ColumnInfo;

import javax.swing.JCheckBox;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of the module's explicit servers. Cells are drawn and edited by the model's column infos
 * (a checkbox in column 0, the server name or URL in column 1).
 */
public class ExplicitServersTable extends JBTable {

  private final ExplicitServersTableModel model;

  public ExplicitServersTable(ExplicitServersTableModel model) {
    super(model);
    this.model = model;
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The enabled column is exactly one checkbox wide.
    final int width = new JCheckBox().getPreferredSize().width;
    final TableColumn column = getColumnModel().getColumn(0);
    column.setPreferredWidth(width);
    column.setMinWidth(width);
    column.setMaxWidth(width);
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableCellRenderer renderer = columnInfo(column).getRenderer(model.getServerAt(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    TableCellEditor editor = columnInfo(column).getEditor(model.getServerAt(convertRowIndexToModel(row)));
    return editor != null ? editor : super.getCellEditor(row, column);
  }

  private ColumnInfo columnInfo(int viewColumn) {
    return model.getColumnInfos()[convertColumnIndexToModel(viewColumn)];
  }
}
