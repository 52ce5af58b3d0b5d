/*
 * Exercises the NVIC table model, cell renderer and check box header directly, then drives the
 * real screens to check range rules, init-sequence moves, search and settings carried between
 * screens. Refusals that open a message box surface as HeadlessException, since the tests run
 * without a display.
 */
package com.st.microxplorer.plugins.ip.nvic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.customgui.STGraphicChart;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: the table model, renderer and header box, the range checks and
 * the restored settings.
 */
class NvicRulesTest extends NvicTestSupport {

	@Test
	void modelColumnsEditingAndListeners() {
		ArrayList<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "a", true, 1, null, null });
		rows.add(new Object[] { "b", false, "Managed by RTOS", null, null });
		// Titles stop at the first null, so "Os" is dropped and the model has three columns;
		// setColumnEditable(4) below is then ignored by its bound check.
		NvicTableModel model = new NvicTableModel(rows, new String[] { "Name", "Enabled", "Prio", null, "Os" });
		assertEquals(3, model.getColumnCount());
		// Row 0 holds true in column 1, the first non-null value there, so the column class is
		// Boolean.
		assertEquals(Boolean.class, model.getColumnClass(1));
		assertFalse(model.isCellEditable(0, 1));
		// isEditableCell looks only at locks, while isCellEditable also needs the column flag.
		assertTrue(model.isEditableCell(0, 1));
		model.setColumnEditable(1);
		model.setColumnEditable(4);
		model.setCellReadOnly(1, 1);
		assertTrue(model.isCellEditable(0, 1));
		// A locked cell stays read-only even in an editable column.
		assertFalse(model.isCellEditable(1, 1));
		assertFalse(model.isEditableCell(1, 1));
		model.resetCellReadOnly(1, 1);
		assertTrue(model.isCellEditable(1, 1));
		model.resetColumnEditable(1);
		assertFalse(model.isCellEditable(0, 1));

		List<String> calls = new ArrayList<>();
		model.addNvicCellListener((row, col) -> calls.add("first " + row + col));
		model.addNvicCellListener((row, col) -> calls.add("second " + model.getValueAt(row, col)));
		// Listeners run in the order added, after the value is stored: the first records row 0 and
		// column 2 joined as 02, and the second already reads 7.
		model.setValueAt(7, 0, 2);
		assertEquals(List.of("first 02", "second 7"), calls);
		assertEquals(2, model.getListeners().size());
	}

	@Test
	void rendererColoursAndTooltipsStayOnTheirCell() {
		ArrayList<Object[]> rows = new ArrayList<>();
		rows.add(new Object[] { "a" });
		rows.add(new Object[] { "b" });
		JTable table = new JTable(new NvicTableModel(rows, new String[] { "Name" }));
		NvicTableRenderer renderer = new NvicTableRenderer();
		renderer.setFontColor(0, 0, Color.RED);
		renderer.addToolTip(0, 0, "tip");
		Component first = renderer.getTableCellRendererComponent(table, "a", false, false, 0, 0);
		assertEquals(Color.RED, first.getForeground());
		assertEquals("tip", ((JComponent) first).getToolTipText());
		// Row 1 has no colour entry; because the renderer clears its foreground before the default
		// rendering, it takes the table's colour instead of the red left from row 0.
		Component second = renderer.getTableCellRendererComponent(table, "b", false, false, 1, 0);
		assertEquals(table.getForeground(), second.getForeground());
		// No tooltip entry gives null rather than the previous cell's tip.
		assertNull(((JComponent) second).getToolTipText());
		renderer.resetFontColor(0, 0);
		renderer.removeToolTip(0, 0);
		assertEquals(table.getForeground(), renderer.getTableCellRendererComponent(table, "a", false, false, 0, 0).getForeground());
	}

	@Test
	void headerBoxTogglesOnItsColumnAndShowsStatesSilently() {
		List<Boolean> fired = new ArrayList<>();
		CheckBoxHeader header = new CheckBoxHeader("Select", e -> fired.add(((CheckBoxHeader) e.getSource()).isSelected()), false);
		JTable table = new JTable(1, 2);
		table.getColumnModel().getColumn(1).setHeaderRenderer(header);
		// Rendering once hooks the click listener onto the table's header.
		header.getTableCellRendererComponent(table, "Select", false, false, -1, 1);
		int width = table.getColumnModel().getColumn(0).getWidth();
		// Sizing the header lets columnAtPoint map x positions to columns: x below width is column
		// 0, and up to twice width is column 1.
		table.getTableHeader().setSize(2 * width, 20);
		// Column 0 keeps its default renderer, so this click toggles nothing.
		clickHeader(table, width / 2);
		assertEquals(List.of(), fired);
		clickHeader(table, width + width / 2);
		assertEquals(List.of(true), fired);
		// The silent update leaves the listener's record unchanged.
		header.setSelectionState(false);
		assertFalse(header.isSelected());
		assertEquals(List.of(true), fired);
	}

	private static void clickHeader(JTable table, int x) {
		// dispatchEvent delivers the click at once to the header's listeners, at y 5, inside the
		// header height of 20.
		table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, 5, 1, false));
	}

	@Test
	void initSequenceMovesStopAtTheEnds() throws Exception {
		start("single-core.mcu");
		NvicTabbedPanel tabs = openScreen();
		NvicCodePanel code = field(tabs, "codePanel");
		NvicCodeSelectionTable selection = field(code, "selectionTable");
		NvicCodeOrderTable order = field(code, "orderTable");
		selection.setValueAt(true, row(selection, "RCC global interrupt"), 1);
		order.setRowSelectionInterval(0, 0);
		// With one row, Up and Down both target a row outside the table, so the move returns
		// without swapping ranks.
		button(code, "Up").doClick();
		button(code, "Down").doClick();
		assertEquals(1, order.getRowCount());
		assertEquals(1, vector("RCC_IRQn").getRank());
		assertArrayEquals(new String[] { "RCC_IRQn" }, order.getSelectedInterrupts());

		// Clearing the ordering box rebuilds the order table through the cell listener, leaving it
		// empty.
		selection.setValueAt(false, row(selection, "RCC global interrupt"), 1);
		assertEquals(0, order.getRowCount());
	}

	@Test
	void freeRtosMinimumColoursLowPrioritiesAndRefusesThem() throws Exception {
		start(FREERTOS_MCU);
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		vector("USART1_IRQn").setInterruptPreemptionPriority(2);
		// The first open fails while enabled USART1 sits at 2, below the minimum of 5 that the
		// tooltip later states.
		assertThrows(HeadlessException.class, this::openScreen);
		// Once the last minimum equals the current one, the screen opens.
		nvic.lastPreemptionPriorityMin = nvic.preemptionPriorityMin;
		NvicTable table = ((NvicPanel) field(openScreen(), "nvicPanel")).nvicTableInterrupts;
		int usart = row(table, "USART1 global interrupt");
		// Renders USART1's priority cell to read its colour and tooltip.
		Component cell = table.getCellRenderer(usart, 2).getTableCellRendererComponent(table, 2, false, false, usart, 2);
		assertEquals(STGraphicChart.Fuchsia.getColor(), cell.getForeground());
		assertEquals("Value must be between 5 and 15. " + nvic.getPreemptionPriorityConstraintMessage(),
				((JComponent) cell).getToolTipText());
		assertEquals("Error", plugin.getCommonComponentState(null));

		table.setRowSelectionInterval(usart, usart);
		// 4 is below the minimum of 5 and refused; 6 is accepted.
		assertThrows(HeadlessException.class, () -> table.setValueAt(4, usart, 2));
		table.setValueAt(6, usart, 2);
		assertEquals(6, vector("USART1_IRQn").getInterruptPreemptionPriority());
		// Without OS functions the minimum no longer applies, so 0 is accepted.
		vector("USART1_IRQn").setUseOsFunctions(false);
		table.setValueAt(0, usart, 2);
		assertEquals(0, vector("USART1_IRQn").getInterruptPreemptionPriority());
	}

	@Test
	void subPriorityOutOfRangeIsRefused() throws Exception {
		start("single-core.mcu");
		NvicPanel panel = field(openScreen(), "nvicPanel");
		((JComboBox<?>) field(panel, "jComboBoxPriorityGroup")).setSelectedIndex(3);
		NvicTable table = panel.nvicTableInterrupts;
		select(table, "USART1 global interrupt");
		int usart = table.getSelectedRow();
		// With group index 3, the sub-priority column refuses 2 and accepts 1.
		assertThrows(HeadlessException.class, () -> table.setValueAt("2", usart, 3));
		table.setValueAt("1", usart, 3);
		assertEquals(1, vector("USART1_IRQn").getInterruptSubPriority());
	}

	@Test
	void laterScreensTakeSortAndFilterFromTheService() throws Exception {
		start("single-core.mcu");
		NvicPanel panel = field(openScreen(), "nvicPanel");
		((JComboBox<?>) field(panel, "jComboBoxFilter")).setSelectedIndex(1);
		((javax.swing.JCheckBox) field(panel, "jCheckBoxSortByPriority")).doClick();
		// Changing the filter and sort clears needReadFromToolPref, so the next screen takes both
		// from the service: the enabled-only filter and the priority sort.
		assertFalse(NvicPanel.needReadFromToolPref);

		NvicPanel next = field(openScreen(), "nvicPanel");
		assertTrue(next.showEnabledInterrupts());
		assertTrue(next.sortInterrupts());
	}

	@Test
	void searchWithoutMatchKeepsSelection() throws Exception {
		start("single-core.mcu");
		NvicPanel panel = field(openScreen(), "nvicPanel");
		select(panel.nvicTableInterrupts, "USART1 global interrupt");
		((javax.swing.JTextField) field(panel, "jTextFieldSearch")).setText("no such interrupt");
		((javax.swing.JButton) field(panel, "jButtonSearchUp")).doClick();
		assertEquals("USART1_IRQn", panel.nvicTableInterrupts.getSelectedInterrupt());
	}
}
