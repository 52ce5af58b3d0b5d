package com.st.microxplorer.plugins.ip.nvic;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer of the NVIC tables, with a tooltip and a font colour per cell.
 */
@SuppressWarnings("serial")
public class NvicTableRenderer extends DefaultTableCellRenderer {

	private final HashMap<String, String> toolTips = new HashMap<>();
	private final HashMap<String, Color> fontColors = new HashMap<>();

	public void addToolTip(int row, int column, String tooltip) {
		toolTips.put(row + "," + column, tooltip);
	}

	public void removeToolTip(int row, int column) {
		toolTips.remove(row + "," + column);
	}

	public void setFontColor(int row, int column, Color color) {
		fontColors.put(row + "," + column, color);
	}

	public void resetFontColor(int row, int column) {
		fontColors.remove(row + "," + column);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// the colour of a previous cell must not stay as the default one
		setForeground(null);
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Color color = fontColors.get(row + "," + column);
		if (color != null) {
			setForeground(color);
		}
		setToolTipText(toolTips.get(row + "," + column));
		return this;
	}
}
