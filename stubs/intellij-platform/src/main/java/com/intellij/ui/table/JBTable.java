// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.table.JBTable (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {

  private boolean striped;

  public JBTable() {
  }

  public JBTable(TableModel model) {
    super(model);
  }

  /** Whether rows are painted in alternating colours. */
  public boolean isStriped() {
    return striped;
  }

  public void setStriped(boolean striped) {
    this.striped = striped;
    repaint();
  }
}
