// Stand-in for the host's class: the host program is not to be had here.
package com.st.components.swing;

import java.awt.Component;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor holding one editor component per cell.
 */
@SuppressWarnings("serial")
public class EachRowEditor extends AbstractCellEditor implements TableCellEditor {

	private final HashMap<String, JComponent> editors = new HashMap<>();
	private JComponent current = null;

	public EachRowEditor(String name, JTable table) {
	}

	private static String key(int row, int column) {
		return row + "," + column;
	}

	public void setEditorAt(int row, int column, JComponent comp) {
		editors.put(key(row, column), comp);
		if (comp instanceof JComboBox) {
			((JComboBox<?>) comp).addActionListener(e -> stopCellEditing());
		}
	}

	/**
	 * Every cell that holds an editor component is editable in this stand-in.
	 */
	public void setEditable(int row, int column, boolean edit) {
	}

	public SelectComboBox getCombo(int row, int column) {
		JComponent comp = editors.get(key(row, column));
		return comp instanceof SelectComboBox ? (SelectComboBox) comp : null;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		return true;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		current = editors.get(key(row, column));
		if (current instanceof JComboBox) {
			((JComboBox<?>) current).getModel().setSelectedItem(value == null ? null : value.toString());
		}
		return current;
	}

	@Override
	public Object getCellEditorValue() {
		return current instanceof JComboBox ? ((JComboBox<?>) current).getSelectedItem() : null;
	}
}
