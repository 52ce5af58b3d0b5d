package com.st.microxplorer.plugins.ip.nvic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the NVIC tables: one array a row, the columns are the titles up to the first
 * null one. Columns can be edited in the table once made editable; single cells can be locked.
 */
@SuppressWarnings("serial")
public class NvicTableModel extends AbstractTableModel {

	private final ArrayList<Object[]> elems;
	private final String[] title;
	private final boolean[] columnEditable;
	private final HashSet<String> readOnlyCells = new HashSet<>();
	private final List<NvicCellListener> listeners = new ArrayList<>();

	public NvicTableModel(ArrayList<Object[]> elems, String[] title) {
		this.elems = elems;
		int count = 0;
		while (count < title.length && title[count] != null) {
			count++;
		}
		this.title = new String[count];
		System.arraycopy(title, 0, this.title, 0, count);
		columnEditable = new boolean[count];
	}

	@Override
	public int getRowCount() {
		return elems.size();
	}

	@Override
	public int getColumnCount() {
		return title.length;
	}

	@Override
	public String getColumnName(int col) {
		return title[col];
	}

	/**
	 * The class of the column's first value, so that Boolean columns get check boxes.
	 */
	@Override
	public Class<?> getColumnClass(int col) {
		for (Object[] elem : elems) {
			if (elem[col] != null) {
				return elem[col].getClass();
			}
		}
		return Object.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return elems.get(row)[col];
	}

	/**
	 * Stores the value, then tells the table and every NVIC cell listener.
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		elems.get(row)[col] = value;
		fireTableCellUpdated(row, col);
		for (NvicCellListener listener : listeners) {
			listener.cellChanged(row, col);
		}
	}

	public void setColumnEditable(int col) {
		if (col < columnEditable.length) {
			columnEditable[col] = true;
		}
	}

	public void resetColumnEditable(int col) {
		if (col < columnEditable.length) {
			columnEditable[col] = false;
		}
	}

	public void setCellReadOnly(int row, int col) {
		readOnlyCells.add(row + "," + col);
	}

	public void resetCellReadOnly(int row, int col) {
		readOnlyCells.remove(row + "," + col);
	}

	/**
	 * False for a locked cell, whether its column is editable in the table or not.
	 */
	public boolean isEditableCell(int row, int col) {
		return !readOnlyCells.contains(row + "," + col);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return col < columnEditable.length && columnEditable[col] && isEditableCell(row, col);
	}

	public void addNvicCellListener(NvicCellListener listener) {
		listeners.add(listener);
	}

	public List<NvicCellListener> getListeners() {
		return listeners;
	}
}
