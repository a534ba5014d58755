/*
 * Backs a three-column Swing table of domains: a tick box plus a read-only name and path for each
 * row. Rows are Record objects kept in an in-memory list in insertion order. A JTable reads cells
 * through getValueAt and writes back only tick changes through setValueAt. addRecord and clear
 * notify every registered listener with a whole-table event so the view re-reads all rows.
 * hasSelected and getSelectedAsStrings report the ticked rows back to callers.
 */
package com.talnolio.serversetup.guiswing.forms;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DomainTableModel implements TableModel {
	
	/**
	 * Column indexes used by every switch below, so renumbering one changes the header, class,
	 * value and editability of that column together.
	 */
	public static final int COLUMN_CHECKBOX = 0;
	public static final int COLUMN_DOMAIN_NAME = 1;
	public static final int COLUMN_DOMAIN_PATH = 2;
	
	/**
	 * One table row; name and path are fixed at construction, and only the tick flag changes,
	 * starting unticked.
	 */
	public static final class Record {
		private boolean selected = false;
		private final String name;
		private final String path;
		
		public Record(String name, String path) {
			this.name = name;
			this.path = path;
		}

		public boolean isSelected() {
			return this.selected;
		}
		public void setSelected(boolean value) {
			this.selected = value;
		}
		public String getName() {
			return this.name;
		}
		public String getPath() {
			return this.path;
		}
	}

	private final List<Record> records = new ArrayList<Record>();
	private final List<TableModelListener> listeners = new ArrayList<TableModelListener>();
	
	public int getRowCount() {
		return records.size();
	}

	public int getColumnCount() {
		// Must match the three column constants; any other index falls to the default branches.
		return 3;
	}

	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_CHECKBOX : return "";
		case COLUMN_DOMAIN_NAME : return "Name";
		case COLUMN_DOMAIN_PATH : return "Path";
		// An index outside 0..2 gives "unknown" instead of throwing.
		default: return "unknown";
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		// Boolean.class makes JTable draw and edit this column with its default check box renderer
		// and editor.
		case COLUMN_CHECKBOX : return Boolean.class;
		case COLUMN_DOMAIN_NAME : return String.class;
		case COLUMN_DOMAIN_PATH : return String.class;
		default: return null;
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return (columnIndex == COLUMN_CHECKBOX);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row outside 0..size-1 makes the list throw IndexOutOfBoundsException.
		Record rec = records.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_CHECKBOX : return rec.isSelected();
		case COLUMN_DOMAIN_NAME : return rec.getName();
		case COLUMN_DOMAIN_PATH : return rec.getPath();
		default: return null;
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Record rec = records.get(rowIndex);
		switch (columnIndex) {
		// The cast unboxes, so a null value throws NullPointerException; no listener event is sent
		// for a tick change.
		case COLUMN_CHECKBOX : rec.setSelected((Boolean)aValue);
			return;
		// Other columns are read-only; isCellEditable keeps JTable from editing them.
		default: throw new UnsupportedOperationException("Read only field");
		}
	}

	public void addTableModelListener(TableModelListener l) {
		listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);		
	}
	// The added extras
	
	public void addRecord(Record record) {
		// A null record is ignored and no event is fired.
		if (record != null) {
			records.add(record);
			for ( TableModelListener l : listeners) {
				// The source-only event tells listeners that every row may have changed, so the
				// view re-reads the whole table after each add.
				l.tableChanged(new TableModelEvent(this));
			}	
		}
	}

	public void clear() {
		// Listeners are notified even when the list was already empty.
		records.clear();
		for ( TableModelListener l : listeners) {
			l.tableChanged(new TableModelEvent(this));
		}	
	}
	public boolean hasSelected() {
		for (Record r : records) {
			if (r.isSelected()) {
				return true;
			}
		}
		return false;
	}

	public List<String> getSelectedAsStrings() {
		// Collects the names, not the paths, of ticked rows in table order; the list is empty when
		// nothing is ticked.
		List<String> result = new ArrayList<String>();
		for (Record r : records) {
			if (r.isSelected()) {
				result.add(r.getName());
			}
		}
		return result;
	}	
}
