/*
 * Draws a check box in a table header and turns clicks on its column header into toggles.
 * Rendering attaches one mouse listener to the table's header, moving it when the box is rendered
 * for another table. A click clicks the box only if the clicked column uses this box as its header
 * renderer, so the item listener fires as for a user click, while setSelectionState updates the
 * box without firing it.
 */
package com.st.microxplorer.plugins.ip.nvic;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A check box drawn as a column header: a click on the column's header toggles it.
 */
@SuppressWarnings("serial")
public class CheckBoxHeader extends JCheckBox implements TableCellRenderer {

	private final ItemListener itemListener;

	private JTableHeader header = null;

	private final MouseAdapter headerClick = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			int col = header.columnAtPoint(e.getPoint());
			// columnAtPoint gives -1 outside every column; the renderer check stops clicks on
			// other columns from toggling this box.
			if (col >= 0 && header.getColumnModel().getColumn(col).getHeaderRenderer() == CheckBoxHeader.this) {
				doClick();
				header.repaint();
			}
		}
	};

	public CheckBoxHeader(String title, ItemListener itemListener, boolean selected) {
		super(title, selected);
		this.itemListener = itemListener;
		addItemListener(itemListener);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		setBorderPainted(true);
	}

	/**
	 * Shows a state without telling the item listener.
	 */
	public void setSelectionState(boolean selected) {
		removeItemListener(itemListener);
		setSelected(selected);
		addItemListener(itemListener);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (table != null && table.getTableHeader() != header) {
			if (header != null) {
				header.removeMouseListener(headerClick);
			}
			header = table.getTableHeader();
			header.addMouseListener(headerClick);
			setFont(header.getFont());
		}
		return this;
	}
}
