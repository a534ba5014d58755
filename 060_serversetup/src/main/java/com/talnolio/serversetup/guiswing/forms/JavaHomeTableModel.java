/*
 * Backs a two-column Swing table of folders, a tick box and a read-only folder name, where ticks
 * act like radio buttons. A JTable writes ticks through setValueAt, which clears every other
 * ticked row and queues a per-row event for each cleared row on the event thread. addRecord and
 * clear fire whole-table events. hasSelected and getSelected read the choice back.
 */
package com.talnolio.serversetup.guiswing.forms;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class JavaHomeTableModel implements TableModel {
	
	public static final int COLUMN_CHECKBOX = 0;
	public static final int COLUMN_FOLDER = 1;
	
	/**
	 * One table row; the folder is fixed, and only the tick flag changes, starting unticked.
	 */
	public static final class Record {
		private boolean selected = false;
		private final String folder;
		
		public Record(String folder) {
			this.folder = folder;
		}

		public boolean isSelected() {
			return this.selected;
		}
		public void setSelected(boolean value) {
			this.selected = value;
		}
		public String getFolder() {
			return this.folder;
		}
	}

	private final List<Record> records = new ArrayList<Record>();
	private final List<TableModelListener> listeners = new ArrayList<TableModelListener>();
	
	public int getRowCount() {
		return records.size();
	}

	public int getColumnCount() {
		// Must match the two column constants.
		return 2;
	}

	public String getColumnName(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_CHECKBOX : return "";
		case COLUMN_FOLDER : return "Folder";
		default: return "unknown";
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case COLUMN_CHECKBOX : return Boolean.class;
		case COLUMN_FOLDER : return String.class;
		default: return null;
		}
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the tick box is editable, so JTable calls setValueAt only for that column.
		return (columnIndex == COLUMN_CHECKBOX);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Record rec = records.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_CHECKBOX : return rec.isSelected();
		case COLUMN_FOLDER : return rec.getFolder();
		default: return null;
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Record rec = records.get(rowIndex);
		switch (columnIndex) {
		case COLUMN_CHECKBOX : 
			// radio button logic
			if ((Boolean)aValue) {

				// Every other row is checked rather than stopping at the first, so several rows
				// ticked through Record.setSelected still collapse to one.
				for (int i = 0; i < records.size(); i++) {
					if (i != rowIndex) {
						Record r = records.get(i);
						if (r.isSelected()) {
							r.setSelected(false);
							// Copied into final locals so the anonymous Runnable can capture the
							// row index and the model.
							final int index = i;
							final TableModel theThis = this;
							// The event for the cleared row runs later on the event thread, after
							// this edit returns; the two-argument event marks only that row as
							// changed.
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									for (TableModelListener l : listeners) {
										l.tableChanged(new TableModelEvent(theThis, index));
									}						
								}
							});
						}
					}
				}
				// The edited row itself gets no event here; only the cleared rows are announced.
				rec.setSelected((Boolean)aValue);
			}
			return;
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

	/**
	 * Returns the folder of the first ticked row, or null when none is ticked.
	 */
	public String getSelected() {
		for (Record r : records) {
			if (r.isSelected()) {
				return r.getFolder();
			}
		}
		return null;
	}	
}
