package org.zeroturnaround.eclipse.dialog;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A question with a table of rows to tick; open() gives 0 for OK. The selected values are the
 * ticked rows' cells of the result column.
 */
public class ListMessageDialog extends MessageDialog {

  private final String[] columnNames;
  private final String[][] values;
  private final Set<Integer> checkedRows = new LinkedHashSet<Integer>();
  private int resultColumnIndex;

  public ListMessageDialog(Shell shell, String title, String message, String[] columnNames, String[][] values, int[] checkedRows) {
    super(shell, title, null, message, QUESTION, new String[] {"OK", "Cancel"}, 0);
    this.columnNames = columnNames;
    this.values = values;
    for (int row : checkedRows) {
      this.checkedRows.add(row);
    }
  }

  public static int[] toPrimitive(Integer[] values) {
    int[] result = new int[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = values[i];
    }
    return result;
  }

  public void setResultColumnIndex(int resultColumnIndex) {
    this.resultColumnIndex = resultColumnIndex;
  }

  @Override
  protected Control createCustomArea(Composite parent) {
    final Table table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    for (String name : columnNames) {
      new TableColumn(table, SWT.NONE).setText(name);
    }
    for (int row = 0; row < values.length; row++) {
      TableItem item = new TableItem(table, SWT.NONE);
      item.setText(values[row]);
      item.setChecked(checkedRows.contains(row));
    }
    for (TableColumn column : table.getColumns()) {
      column.pack();
    }
    table.addListener(SWT.Selection, event -> {
      if (event.detail == SWT.CHECK) {
        int row = table.indexOf((TableItem) event.item);
        if (((TableItem) event.item).getChecked()) {
          checkedRows.add(row);
        } else {
          checkedRows.remove(row);
        }
      }
    });
    return table;
  }

  public Set<String> getSelectedValues() {
    Set<String> selected = new LinkedHashSet<String>();
    for (int row : checkedRows) {
      selected.add(values[row][resultColumnIndex]);
    }
    return selected;
  }
}
