package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.EachRowEditor;
import com.st.components.swing.SelectComboBox;
import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table for the rank of interrupts. This table can be used in an application for setting
 * rank of interrupts. This table has 2 columns, the first represents the rank of interrupt,
 * the second supplies the name of interrupt.
 * 
 */
public class NvicCodeOrderTable extends JTable {
	
	private final NVICService nvic;

	private ArrayList<Object[]> elems = null;

	private String[] interrupts = null;

	private final String[] title = {
			"Rank",
			"Interrupt name"
	};
	
	private ArrayList<NvicVector> savedVectors = null;
	
	private HashMap<String, NvicVector> hashVectors = null;
	
	private NvicTableRenderer nvicRenderer = null;
	
	private EachRowEditor editor = null;

	/**
	 * Builds a basic instance
	 */
	public NvicCodeOrderTable(NVICService n) {
		nvic = n;
		setName("nviccodeordertable");
		setRowHeight(STGuiConst.resizeInt(20.0));
	}

	
	/**
	 * Saves the vectors and column width
	 */
	public void apply() {
		saveVectors();
		saveColumnWidth();
	}

	/**
	 * Saves column width
	 */
	public void ok() {
		// After OK the snapshot is dropped, so the next buildTable takes a fresh one and cancel
		// cannot roll back past the confirmed ranks.
		savedVectors = null;
		saveColumnWidth();
	}
	

	/**
	 * Restores the saved ranks.
	 */
	public void cancel() {
		// Cancel writes back the ranks from the last snapshot; with no snapshot it does nothing.
		if (savedVectors != null) {
			for (NvicVector vector : savedVectors) {
				nvic.setInterruptParameters(vector.getName(), vector.getRank());
			}
		}
	}
	
	
	
	/**
	 * Builds a new table.
	 * 
	 * @param vectors
	 *            list of interrupt vectors to display
	 */
	public NvicTableModel buildTable(Collection<NvicVector> vectors) {
		
		ArrayList<Object[]> newElems = new ArrayList<>();
		// The array has one slot per vector, but cur only advances for vectors whose code is
		// outside MspInit; each such vector's name is written at its row index, and any trailing
		// slots may hold names of skipped vectors.
		interrupts = new String[vectors.size()];
		nvicRenderer = new NvicTableRenderer();
		int cur = 0;
		
		editor = new EachRowEditor("NVIC Table", this);
		
		// The reference parameter cache is cleared before the rows are rebuilt from the vectors.
		nvic.clearRefParameterCache();
		
		for (NvicVector curVector : vectors) {
			interrupts[cur] = curVector.getName();
			
			if (curVector.isCodeOutsideMspInit()) {
				Object[] elem = new Object[3];
				
				elem[0] = curVector.getRank();
				
				elem[1] = curVector.getComment();
	
				// Set vector name as tooltip for comment
				nvicRenderer.addToolTip(cur, 1,
							  curVector.getName());
	
				newElems.add(elem);
				cur++;
			}
		}
		
		elems = newElems;
		NvicTableModel model = new NvicTableModel(elems, title);
		setModel(model);

		for (int i = 0; i < model.getColumnCount(); i++) {
			TableColumn col = getColumnModel().getColumn(i);
			col.setCellRenderer(nvicRenderer);
		}
		
		getTableHeader().setReorderingAllowed(false);
		model.fireTableDataChanged();
		pack();

		return model;
	}

	
	/**
	 * Save interrupt vectors, in order to rollback if needed
	 */
	private void saveVectors() {
		List<NvicVector> vectors = nvic.getOutsideMspInitVectors();
		savedVectors = new ArrayList<>();
		for (NvicVector vector : vectors) {
			// Clones are stored so later rank edits on the live vectors do not alter the rollback
			// copy.
			savedVectors.add(vector.clone());
		}
	}
	
	/**
	 * Build a new table, with the vectors sorted by rank and renumbered from 1.
	 */
	public NvicTableModel buildTable() {
		List<NvicVector> uiVectors = nvic.getOutsideMspInitVectors();
		hashVectors  = new HashMap<>();
		
		// A snapshot is taken only if none exists, so repeated rebuilds keep the ranks from before
		// editing began.
		if (savedVectors == null) {
			savedVectors = new ArrayList<>();
			for (NvicVector curVector : uiVectors) {
				savedVectors.add(curVector.clone());
			}
		}
		// The live list is sorted and renumbered in place; equal ranks keep their relative order
		// because the sort is stable. For example, ranks 3, 7, 7 become 1, 2, 3.
		Collections.sort(uiVectors, new Comparator<NvicVector>() {
			
			@Override
			public int compare(NvicVector o1, NvicVector o2) {
				return Integer.compare(o1.getRank(), o2.getRank());
			}
		});
		
		int rank = 0;
		
		for (NvicVector curVector : uiVectors) {
			rank++;
			curVector.setRank(rank);
			// Vectors are keyed by comment, which is what column 1 displays; two vectors with the
			// same comment leave only the last one reachable.
			hashVectors.put(curVector.getComment(), curVector);
		}
		// The rank maximum equals the number of vectors, so it is 0 for an empty list.
		nvic.setRankMax(rank);
		return buildTable(uiVectors);
	}
	
	

	/**
	 * Packs the table, and restore column width
	 */
	public void pack() {
		for (int i = 0; i < getColumnCount(); i++) {
			packColumn(i, 0 );
		}
		// Stored widths override the packed widths, and a column is only packed when no valid
		// preference exists.
		restoreColumnWidth();
		doLayout();
	}

	/**
	 * Sets a particular column is editable.
	 * 
	 * @see #resetColumnEditable
	 * @param column
	 *            column to be editable
	 */
	public void setColumnEditable(int column) {
		((NvicTableModel) getModel()).setColumnEditable(column);
	}

	/**
	 * Cancels extra editor set to a column.
	 * 
	 * @see #setColumnEditable(int)
	 * @param column
	 *            column to not be editable
	 */
	public void resetColumnEditable(int column) {
		((NvicTableModel) getModel()).resetColumnEditable(column);
	}
	
	
	
	public void setEditorAt(int row, int column, JComponent comp) {
		editor.setEditorAt(row, column, comp);
		editor.setEditable(row, column, true);
	}
		
	
	public SelectComboBox getEditorAt(int row, int column) {
		return editor.getCombo(row, column);
	}

	/**
	 * Packs a column to fit its header and content.
	 * 
	 * @param vColIndex
	 *            column to be size
	 * @param margin
	 *            free space which will around biggest component
	 */
	private void packColumn(int vColIndex, int margin) {
		TableColumnModel colModel = getColumnModel();
		TableColumn col = colModel.getColumn(vColIndex);
		int width = 0;

		// Get width of column header
		TableCellRenderer renderer = col.getHeaderRenderer();
		if (renderer == null) {
			renderer = getTableHeader().getDefaultRenderer();
		}
		Component comp = renderer.getTableCellRendererComponent(this,
				col.getHeaderValue(), false, false, 0, 0);
		width = comp.getPreferredSize().width;

		// Get maximum width of column data
		for (int r = 0; r < getRowCount(); r++) {
			renderer = getCellRenderer(r, vColIndex);
			comp = renderer.getTableCellRendererComponent(
					this,
					getValueAt(r, vColIndex),
					false,
					false,
					r, vColIndex);
			width = Math.max(width, comp.getPreferredSize().width);
		}

		// Add margin
		width += 2 * margin;

		// Set the width
		col.setPreferredWidth(width);
		col.setWidth(width);
		col.setResizable(true);
		
		if (vColIndex == 0){
			// The rank column may grow to eight times its packed width and the others to four
			// times. For example, a 30-pixel rank column caps at 240.
			col.setMaxWidth(width*8);
		}else
			col.setMaxWidth(width * 4);
 
	}

	
	/**
	 * Returns the interrupt's names displayed in the table
	 * 
	 * @return the interrupt's names displayed in the table
	 */
	public String[] getInterrupts() {
		return interrupts;
	}
	
	
	
	/**
	 * Returns the selected interrupt.
	 * 
	 * @return the selected interrupt or null if no interrupt is selected
	 */
	public String getSelectedInterrupt() {
		int selected = getSelectedRow();
		if (selected >= 0) {
			// Row indexes map straight into interrupts, which holds true because rows are never
			// sorted or filtered here.
			return interrupts[selected];
		} else {
			return null;
		}
	}

	/**
	 * Returns the selected interrupts.
	 * 
	 * @return the selected interrupts or null if no interrupt is selected
	 */
	public String[] getSelectedInterrupts() {
		int[] selected = getSelectedRows();
		if (selected.length > 0) {
			String[] ret = new String[selected.length];
			for (int i = 0; i < selected.length; i++) {
				ret[i] = interrupts[selected[i]];
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Selects interrupts in the array.
	 * 
	 * @param toBeSelected
	 *            interrupts to be selected
	 */
	public void selectInterrupts(String[] toBeSelected) {
		ListSelectionModel model = getSelectionModel();
		model.clearSelection();
		for (String interrupt : toBeSelected) {
			for (int i = 0; i < getRowCount(); i++) {
				if (interrupts[i].equals(interrupt)) {
					model.addSelectionInterval(i, i);
				}
			}
		}
	}

	/**
	 * Scrolls to the interrupt given in parameter. If the interrupt does
	 * not exist, nothing is done.
	 * 
	 * @param interrupt
	 *            the interrupt to scroll on
	 */
	public void scrollToInterrupt(String interrupt) {
		if (interrupt != null) {
			for (int i = 0; i < getRowCount(); i++) {
				if (interrupts[i].equals(interrupt)) {
					scrollRectToVisible(new Rectangle(getCellRect(i, 0, true)));
					setRowSelectionInterval(i, i);
					return;
				}
			}
		}
	}

	/**
	 * Add a tooltip on the cell.
	 * 
	 * @param row
	 *            the index of row
	 * @param column
	 *            the index of the column
	 * @param tooltip
	 *            the tool tip text
	 */
	public void addToolTip(int row, int column, String tooltip) {
		if (nvicRenderer != null) {
			nvicRenderer.addToolTip(row, column, tooltip);
		}
	}

	/**
	 * Removes a tooltip from a cell
	 * 
	 * @param row
	 *            the index of row
	 * @param column
	 *            the index of the column
	 */
	public void removeToolTip(int row, int column) {
		if (nvicRenderer != null) {
			nvicRenderer.removeToolTip(row, column);
		}
	}

	/**
	 * Changes the color of the font for a specific element.
	 * 
	 * @param row
	 *            the row of the element
	 * @param column
	 *            the column of the element
	 * @param color
	 *            color of the font to apply
	 */
	public void setFontColor(int row, int column, Color color) {
		if (nvicRenderer != null) {
			nvicRenderer.setFontColor(row, column, color);
		}
	}

	/**
	 * Returns the value at the given row and column index.
	 * 
	 * @return the value at the given row and column index.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		// Only columns 0 and 1 exist in the display; any other column index yields null.
		Object ret = getModel().getValueAt(row, col);
		switch (col) {
			case 0:
			case 1:
				return ret;
			default:
				return null;
		}
	}

	
	/**
	 * Save column width into ToolPreferences
	 */
	public void saveColumnWidth() {
		ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
		TableColumnModel colModel = getColumnModel();
		
		// preference key prefix
		String prefix = nvic.getName() + ".codeordertable.column";
			
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn col = colModel.getColumn(i);
			prefs.writeString(prefix + i, "" + col.getPreferredWidth());
		}
	}

	
	/**
	 * Restore column width from the tool preferences
	 */
	private void restoreColumnWidth() {
		ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
		TableColumnModel colModel = getColumnModel();
		
		// preference key prefix
		String prefix = nvic.getName() + ".codeordertable.column";
		
		for (int i = 0; i < getColumnCount(); i++) {
			TableColumn col = colModel.getColumn(i);
			String val = prefs.readString(prefix + i, null);
			
			if (val != null) {
				try {
					col.setPreferredWidth(Integer.parseInt(val));
					// An unparsable stored width is ignored and the packed width stays in place.
					col.setWidth(Integer.parseInt(val));
				} catch (NumberFormatException e) {
					// nothing to do (we use the default value)
				}
			}
		}
	}

	public NvicVector getNvicVector(String name) {
		// This returns null before the no-argument buildTable has run, and also when the name is
		// not the comment of some vector.
		return hashVectors.get(name);
	}

}
