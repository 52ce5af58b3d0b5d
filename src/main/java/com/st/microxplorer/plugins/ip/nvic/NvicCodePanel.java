package com.st.microxplorer.plugins.ip.nvic;

import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Code generation tab: the code options of the enabled interrupts above their init sequence.
 */
@SuppressWarnings("serial")
public class NvicCodePanel extends JPanel implements PropertyChangeListener, NvicCellListener {

	private final NvicCodeSelectionTable selectionTable;
	private final NvicCodeOrderTable orderTable;

	/**
	 * Number of enabled interrupts, set by the selection table's build
	 */
	protected int enabledIntNum = 0;

	public NvicCodePanel(NVICService nvic) {
		selectionTable = new NvicCodeSelectionTable(this, nvic);
		orderTable = new NvicCodeOrderTable(nvic);
		buildCodeSelectionTable();
		orderTable.buildTable();

		JButton up = new JButton("Up");
		up.addActionListener(e -> moveSelectedInterrupt(-1));
		JButton down = new JButton("Down");
		down.addActionListener(e -> moveSelectedInterrupt(1));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JLabel("Interrupt init sequence"));
		buttons.add(up);
		buttons.add(down);

		STScrollPane selectionPane = new STScrollPane();
		selectionPane.setViewportView(selectionTable);
		STScrollPane orderPane = new STScrollPane();
		orderPane.setViewportView(orderTable);
		JPanel orderPanel = new JPanel(new BorderLayout());
		orderPanel.add(buttons, BorderLayout.NORTH);
		orderPanel.add(orderPane, BorderLayout.CENTER);

		setLayout(new GridLayout(2, 1));
		add(selectionPane);
		add(orderPanel);
	}

	public void buildCodeSelectionTable() {
		selectionTable.buildTable().addNvicCellListener(this);
	}

	public void refresh() {
		buildCodeSelectionTable();
		orderTable.buildTable();
	}

	public void apply() {
		selectionTable.apply();
		orderTable.apply();
	}

	public void cancel() {
		selectionTable.cancel();
		orderTable.cancel();
	}

	public void ok() {
		selectionTable.ok();
		orderTable.ok();
	}

	/**
	 * Swaps the rank of the selected interrupt with its neighbour's; the moved interrupt stays
	 * selected.
	 */
	private void moveSelectedInterrupt(int step) {
		int row = orderTable.getSelectedRow();
		int other = row + step;
		if (row < 0 || other < 0 || other >= orderTable.getRowCount()) {
			return;
		}
		NvicVector moved = orderTable.getNvicVector((String) orderTable.getValueAt(row, 1));
		NvicVector neighbour = orderTable.getNvicVector((String) orderTable.getValueAt(other, 1));
		int rank = moved.getRank();
		moved.setRank(neighbour.getRank());
		neighbour.setRank(rank);
		orderTable.buildTable();
		orderTable.setRowSelectionInterval(other, other);
	}

	/**
	 * A change of "Select for init sequence ordering" shows at once in the init sequence table.
	 */
	@Override
	public void cellChanged(int row, int col) {
		if (col == 1) {
			orderTable.buildTable();
		}
	}

	/**
	 * The header boxes select or deselect their column for every row where it is editable; rows
	 * already in that state keep their rank.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		int col;
		if (NvicCodeSelectionTable.orderInitCodeEvent.equals(evt.getPropertyName())) {
			col = 1;
		} else if (NvicCodeSelectionTable.generateIrqHandlerEvent.equals(evt.getPropertyName())) {
			col = 3;
		} else {
			return;
		}
		for (int row = 0; row < selectionTable.getRowCount(); row++) {
			if (selectionTable.getModel().isCellEditable(row, col)
					&& !evt.getNewValue().equals(selectionTable.getValueAt(row, col))) {
				selectionTable.setValueAt(evt.getNewValue(), row, col);
			}
		}
	}
}
