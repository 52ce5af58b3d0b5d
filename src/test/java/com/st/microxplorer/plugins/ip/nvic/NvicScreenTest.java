/*
 * Drives the whole NVIC screen against described MCU projects: interrupt enabling, priority combos
 * and groups, filtering, sorting, search, RTOS and TrustZone options, DMA forcing, code-generation
 * options and init sequence, apply and cancel, error icons and stored UI settings. Each test opens
 * a project through open, then reads the service and the widgets, which it reaches by field name.
 * Queued work is flushed before checks that depend on it, and refusals that would show a message
 * box surface as HeadlessException in a run without a display.
 */
package com.st.microxplorer.plugins.ip.nvic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

/**
 * The NVIC screen: jobs 1 to 14.
 */
class NvicScreenTest extends NvicTestSupport {

	/**
	 * Set by open; the tests read and drive these instead of looking them up again.
	 */
	NvicTabbedPanel tabs;
	NvicPanel panel;
	NvicTable table;

	void open(String description) throws Exception {
		// A description is either a named file or inline lines such as mcu, core, nvic, ip and
		// vector entries, the vector line holding name, description and IP separated by bars.
		start(description);
		tabs = openScreen();
		panel = field(tabs, "nvicPanel");
		table = panel.nvicTableInterrupts;
	}

	/**
	 * Looks the button up by field name and clicks it, which runs its action listeners at once.
	 */
	void click(Object owner, String button) throws Exception {
		((AbstractButton) field(owner, button)).doClick();
	}

	@Test
	void openShowsInterruptsAndCodeTabAndRestoresSelectedTab() throws Exception {
		open("single-core.mcu");
		JTabbedPane pane = field(tabs, "jTabbedPaneNvic");
		assertEquals("NVIC", pane.getTitleAt(0));
		assertEquals("Code generation", pane.getTitleAt(1));
		assertNotNull(button(tabs, "Apply"));
		assertNotNull(button(tabs, "Cancel"));
		assertEquals("NVIC Interrupt Table", table.getColumnName(0));
		// Four columns on a project without an RTOS; the FreeRTOS project adds the OS column at
		// index 4.
		assertEquals(4, table.getColumnCount());
		assertTrue(row(table, "USART1 global interrupt") >= 0);
		assertTrue(row(table, "Time base: System tick timer") >= 0);

		pane.setSelectedIndex(1);
		// After the old screen's listeners are cleared, a fresh screen reopens on the tab selected
		// before.
		plugin.clearGraphicListeners(tabs);
		JTabbedPane reopened = field(openScreen(), "jTabbedPaneNvic");
		assertEquals(1, reopened.getSelectedIndex());
	}

	@Test
	void gicTabForStm32mp13() throws Exception {
		open("mcu STM32MP131AAx\ncore ARM Cortex-A7\nnvic GIC\nip UART4 used\nvector UART4_IRQn | UART4 global interrupt | UART4");
		// An nvic GIC entry changes the first tab's title from NVIC to GIC.
		assertEquals("GIC", ((JTabbedPane) field(tabs, "jTabbedPaneNvic")).getTitleAt(0));
	}

	@Test
	void enableFromTableAndBottomBoxWhileReadOnlyRowsRefuse() throws Exception {
		open("single-core.mcu");
		JCheckBox enable = field(panel, "jCheckBoxEditEnable");
		select(table, "USART1 global interrupt");
		assertTrue(enable.isEnabled());
		// The bottom enable box acts on the selected row and marks the project modified.
		enable.doClick();
		flushEvents();
		assertTrue(nvic.isInterruptEnabled("USART1_IRQn"));
		assertTrue(MicroXplorer.getIMainFrame().getMainPanel().isModified());

		int usart = row(table, "USART1 global interrupt");
		table.setRowSelectionInterval(usart, usart);
		table.setValueAt(false, usart, 1);
		flushEvents();
		assertFalse(nvic.isInterruptEnabled("USART1_IRQn"));

		int tim = row(table, "TIM1 capture compare interrupt");
		// The selection spans from TIM1's row to USART1's; the box stays enabled and enables both.
		table.setRowSelectionInterval(tim, usart);
		assertTrue(enable.isEnabled());
		enable.doClick();
		flushEvents();
		assertTrue(nvic.isInterruptEnabled("USART1_IRQn"));
		assertTrue(nvic.isInterruptEnabled("TIM1_CC_IRQn"));

		table.clearSelection();
		// Editing the cell works with nothing selected.
		table.setValueAt(false, usart, 1);
		flushEvents();
		assertFalse(nvic.isInterruptEnabled("USART1_IRQn"));

		// Each of these rows locks its Enabled cell and disables the bottom box, so EXTI0 stays
		// disabled.
		for (String readOnly : new String[] { "Non maskable interrupt", "Time base: System tick timer",
				"RCC global interrupt", "EXTI line0 interrupt" }) {
			select(table, readOnly);
			assertFalse(table.getModel().isCellEditable(row(table, readOnly), 1), readOnly);
			assertFalse(enable.isEnabled(), readOnly);
		}
		assertFalse(nvic.isInterruptEnabled("EXTI0_IRQn"));
	}

	@Test
	void prioritiesFollowComboAndOutOfRangeIsRefusedAndColoured() throws Exception {
		open("single-core.mcu");
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		panel.refresh();
		select(table, "USART1 global interrupt");
		JComboBox<?> preemption = field(panel, "jComboBoxEditPreemption");
		// Sixteen entries, 0 to 15, as the default group gives four pre-emption bits.
		assertEquals(16, preemption.getItemCount());
		preemption.setSelectedItem("10");
		assertEquals(10, vector("USART1_IRQn").getInterruptPreemptionPriority());
		int usart = row(table, "USART1 global interrupt");
		assertEquals(10, table.getValueAt(usart, 2));

		// 16 is above 15, so the edit is refused and the vector keeps 10.
		assertThrows(HeadlessException.class, () -> table.setValueAt("16", usart, 2));
		assertEquals(10, vector("USART1_IRQn").getInterruptPreemptionPriority());

		// a later selected row holding the text a cell combo wrote leaves no common value
		table.clearSelection();
		table.setValueAt("10", usart, 2);
		int tim = row(table, "TIM1 capture compare interrupt");
		table.setRowSelectionInterval(tim, tim);
		table.addRowSelectionInterval(usart, usart);
		assertNull(preemption.getSelectedItem());
		// The combo value is written to every selected row.
		preemption.setSelectedItem("3");
		assertEquals(3, vector("TIM1_CC_IRQn").getInterruptPreemptionPriority());
		assertEquals(3, vector("USART1_IRQn").getInterruptPreemptionPriority());
		preemption.setSelectedItem("10");

		JComboBox<?> group = field(panel, "jComboBoxPriorityGroup");
		// Group index 2 narrows pre-emption to 0 to 3, so the stored 10 is drawn fuchsia with the
		// range as its tooltip.
		group.setSelectedIndex(2);
		Component cell = table.getCellRenderer(usart, 2).getTableCellRendererComponent(table, 10, false, false, usart, 2);
		assertEquals(STGraphicChart.Fuchsia.getColor(), cell.getForeground());
		assertEquals("Value must be between 0 and 3", ((JComponent) cell).getToolTipText());
	}

	@Test
	void priorityGroupSplitsPreemptionAndSubPriority() throws Exception {
		open("single-core.mcu");
		JComboBox<?> group = field(panel, "jComboBoxPriorityGroup");
		// One pre-emption bit gives a maximum of 1 and two combo entries; three sub-priority bits
		// give 7 and eight entries.
		group.setSelectedItem("1 bits for pre-emption priority 3 bits for subpriority");
		assertEquals("NVIC_PRIORITYGROUP_1", nvic.getParameterValue(nvic.getParameter("PriorityGroup")));
		assertEquals(1, nvic.getParameter("PreemptionPriority").getMax());
		assertEquals(7, nvic.getParameter("SubPriority").getMax());
		select(table, "USART1 global interrupt");
		assertEquals(2, ((JComboBox<?>) field(panel, "jComboBoxEditPreemption")).getItemCount());
		assertEquals(8, ((JComboBox<?>) field(panel, "jComboBoxEditSubPrio")).getItemCount());
	}

	@Test
	void lpbamModeShowsGroupAsLabelAndHidesForceDma() throws Exception {
		open("mcu STM32U5TEST\ncore ARM Cortex-M33\nlpbam\nnvic NVIC\nip LPUART1 used\n"
				+ "vector LPUART1_IRQn | LPUART1 global interrupt | LPUART1");
		JLabel label = field(panel, "jLabelPriorityGroupVal");
		// In LPBAM mode the group shows as a label, the group combo is left out of the panel and
		// the force-DMA box is hidden.
		assertEquals(": 4 bits for pre-emption priority 0 bits for subpriority", label.getText());
		assertNull(((JComboBox<?>) field(panel, "jComboBoxPriorityGroup")).getParent());
		assertFalse(((JCheckBox) field(panel, "jCheckBoxForceDMAIRQ")).isVisible());
	}

	@Test
	void filterShowsAvailableEnabledOrAll() throws Exception {
		open("single-core.mcu");
		JComboBox<?> filter = field(panel, "jComboBoxFilter");
		// The default filter leaves USART2 out; index 2 lists it, but its row can be neither
		// selected nor enabled.
		assertEquals(-1, row(table, "USART2 global interrupt"));
		filter.setSelectedIndex(2);
		int usart2 = row(table, "USART2 global interrupt");
		assertTrue(usart2 >= 0);
		assertFalse(table.isSelectable(usart2));
		assertFalse(table.getModel().isCellEditable(usart2, 1));
		// Index 1 lists only enabled rows, so the disabled USART1 drops out.
		filter.setSelectedIndex(1);
		for (int i = 0; i < table.getRowCount(); i++) {
			assertTrue((Boolean) table.getValueAt(i, 1));
		}
		assertEquals(-1, row(table, "USART1 global interrupt"));
	}

	@Test
	void sortByPriorityThenNameKeepsSelection() throws Exception {
		open("single-core.mcu");
		vector("USART1_IRQn").setInterruptPreemptionPriority(1);
		vector("TIM1_CC_IRQn").setInterruptPreemptionPriority(2);
		// The sorted table ends with USART1 at 1 then TIM1 at 2, the first two rows are in name
		// order, and the selection stays on USART1.
		panel.refresh();
		select(table, "USART1 global interrupt");
		click(panel, "jCheckBoxSortByPriority");
		click(panel, "jCheckBoxSortByName");
		assertEquals("USART1_IRQn", table.getSelectedInterrupt());
		String[] names = table.getInterrupts();
		int count = table.getRowCount();
		assertEquals("TIM1_CC_IRQn", names[count - 1]);
		assertEquals("USART1_IRQn", names[count - 2]);
		assertTrue(names[0].compareTo(names[1]) < 0);
	}

	@Test
	void searchWrapsDownAndUpAndRefusesEmptyText() throws Exception {
		open("single-core.mcu");
		JTextField search = field(panel, "jTextFieldSearch");
		// EXTI matches two interrupts: Down goes to EXTI0, then EXTI1, and wraps to EXTI0; Up from
		// EXTI0 then wraps back to EXTI1.
		search.setText("EXTI");
		click(panel, "jButtonSearchDown");
		assertEquals("EXTI0_IRQn", table.getSelectedInterrupt());
		click(panel, "jButtonSearchDown");
		assertEquals("EXTI1_IRQn", table.getSelectedInterrupt());
		click(panel, "jButtonSearchDown");
		assertEquals("EXTI0_IRQn", table.getSelectedInterrupt());
		click(panel, "jButtonSearchUp");
		assertEquals("EXTI1_IRQn", table.getSelectedInterrupt());
		// Ctrl+F is bound on the panel; an empty search text is refused through a message box.
		assertNotNull(panel.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));
		search.setText("");
		assertThrows(HeadlessException.class, () -> click(panel, "jButtonSearchDown"));
	}

	@Test
	void freeRtosColumnAndBottomBoxSetOsUseAndItsMinimum() throws Exception {
		open(FREERTOS_MCU);
		assertEquals(NvicTable.osCalls, table.getColumnName(4));
		assertEquals(5, vector("USART1_IRQn").getInterruptPreemptionPriority());
		int systick = row(table, "Time base: System tick timer");
		// SysTick's priority cell holds the text Managed by RTOS instead of a number, and USART1
		// starts at the RTOS minimum of 5.
		assertEquals("Managed by RTOS", table.getValueAt(systick, 2));
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		panel.refresh();
		select(table, "USART1 global interrupt");
		JComboBox<?> preemption = field(panel, "jComboBoxEditPreemption");
		// While the vector uses OS functions, the priority combo starts at that minimum.
		assertEquals("5", preemption.getItemAt(0));

		JCheckBox osCall = field(panel, "jCheckBoxEditOsCall");
		assertTrue(osCall.isSelected());
		osCall.doClick();
		assertFalse(vector("USART1_IRQn").usesOsFunctions());
		// Selecting again rebuilds the combo, which now starts at 0.
		select(table, "USART1 global interrupt");
		assertEquals("0", preemption.getItemAt(0));
	}

	@Test
	void forceDmaChannelsEnablesDmaVectorsAndLocksThem() throws Exception {
		open("single-core.mcu");
		// Forcing DMA channel interrupts enables the DMA vectors, locks their Enabled cells and
		// lists them on the code-generation tab; clicking again disables them.
		click(panel, "jCheckBoxForceDMAIRQ");
		assertTrue(nvic.isInterruptEnabled("DMA1_Stream0_IRQn"));
		int dma = row(table, "DMA1 stream0 global interrupt");
		assertFalse(table.getModel().isCellEditable(dma, 1));
		NvicCodeSelectionTable codeTable = field(field(tabs, "codePanel"), "selectionTable");
		assertTrue(row(codeTable, "DMA1 stream0 global interrupt") >= 0);
		click(panel, "jCheckBoxForceDMAIRQ");
		assertFalse(nvic.isInterruptEnabled("DMA1_Stream0_IRQn"));
	}

	@Test
	void trustZoneOptionsOfTheSecureNvic() throws Exception {
		open("trustzone.mcu");
		NVICService nonSecure = mcu.getNVICServiceList().get(1);
		JCheckBox bfhfnmins = field(panel, "jCheckBoxBFHFNMINS");
		assertNotNull(bfhfnmins.getParent());
		// BFHFNMINS set on the secure NVIC is copied to the non-secure one, while PRIS is set on
		// the secure one only.
		bfhfnmins.doClick();
		assertEquals(1, nvic.getBFHFNMINSValue());
		assertEquals(1, nonSecure.getBFHFNMINSValue());
		click(panel, "jCheckBoxPRIS");
		assertEquals(1, nvic.getPRISValue());
		assertEquals(0, nonSecure.getPRISValue());

		plugin.setContext(nonSecure, mcu, null);
		NvicPanel nonSecurePanel = field(openScreen(), "nvicPanel");
		// The non-secure screen leaves the BFHFNMINS box out of its panel.
		assertNull(((JCheckBox) field(nonSecurePanel, "jCheckBoxBFHFNMINS")).getParent());
	}

	@Test
	void applyKeepsAndCancelRestoresTheWholeState() throws Exception {
		open("single-core.mcu");
		int usart = row(table, "USART1 global interrupt");
		table.setRowSelectionInterval(usart, usart);
		table.setValueAt(true, usart, 1);
		flushEvents();
		// The state applied here is what Cancel returns to, after the enable, priority, group,
		// code and rank changes made below.
		button(tabs, "Apply").doClick();

		select(table, "TIM1 capture compare interrupt");
		table.setValueAt(true, table.getSelectedRow(), 1);
		flushEvents();
		select(table, "USART1 global interrupt");
		((JComboBox<?>) field(panel, "jComboBoxEditPreemption")).setSelectedItem("7");
		((JComboBox<?>) field(panel, "jComboBoxPriorityGroup")).setSelectedIndex(0);
		vector("USART1_IRQn").setCodeOutsideMspInit(true);
		vector("USART1_IRQn").setRank(3);
		NvicCodeSelectionTable selection = field(field(tabs, "codePanel"), "selectionTable");
		selection.setValueAt(false, row(selection, "USART1 global interrupt"), 2);
		button(tabs, "Cancel").doClick();

		assertTrue(nvic.isInterruptEnabled("USART1_IRQn"));
		assertFalse(nvic.isInterruptEnabled("TIM1_CC_IRQn"));
		assertEquals(0, vector("USART1_IRQn").getInterruptPreemptionPriority());
		assertEquals("NVIC_PRIORITYGROUP_4", nvic.getParameterValue(nvic.getParameter("PriorityGroup")));
		assertFalse(vector("USART1_IRQn").isCodeOutsideMspInit());
		assertEquals(0, vector("USART1_IRQn").getRank());
		assertTrue(vector("USART1_IRQn").isEnableCodeNeeded());
		// The project stays modified, because the applied change still stands.
		assertTrue(MicroXplorer.getIMainFrame().getMainPanel().isModified());
	}

	@Test
	void cancelClearsModifiedFlagOfACleanProject() throws Exception {
		open("single-core.mcu");
		select(table, "USART1 global interrupt");
		((JCheckBox) field(panel, "jCheckBoxEditEnable")).doClick();
		flushEvents();
		button(tabs, "Cancel").doClick();
		assertFalse(nvic.isInterruptEnabled("USART1_IRQn"));
		// Cancelling the only change of an unmodified project also clears its modified flag.
		assertFalse(MicroXplorer.getIMainFrame().getMainPanel().isModified());
	}

	@Test
	void codeGenerationOptionsAndInitSequence() throws Exception {
		open("single-core.mcu");
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		vector("TIM1_CC_IRQn").setInterruptEnabledFromUi(true, null, false);
		tabs.refresh();
		NvicCodePanel code = field(tabs, "codePanel");
		NvicCodeSelectionTable selection = field(code, "selectionTable");
		NvicCodeOrderTable order = field(code, "orderTable");
		int nmi = row(selection, "Non maskable interrupt");
		// NMI's ordering column and second code column are locked.
		assertFalse(selection.getModel().isCellEditable(nmi, 1));
		assertFalse(selection.getModel().isCellEditable(nmi, 2));
		int usart = row(selection, "USART1 global interrupt");
		assertTrue(selection.getModel().isCellEditable(usart, 4));
		// Column 4 follows column 3: cleared, it locks; set again, it unlocks.
		selection.setValueAt(false, usart, 3);
		assertFalse(selection.getModel().isCellEditable(usart, 4));
		selection.setValueAt(true, usart, 3);
		assertTrue(selection.getModel().isCellEditable(usart, 4));
		int svc = row(selection, "System service call via SWI instruction");
		selection.setValueAt(false, svc, 3);
		selection.setValueAt(true, svc, 3);
		// SVC's column 4 stays locked even with column 3 set.
		assertFalse(selection.getModel().isCellEditable(svc, 4));

		selection.setValueAt(true, usart, 1);
		assertEquals(1, order.getRowCount());
		// The ordering header selects every editable row, giving three rows in the order table;
		// RCC is selected, while NMI, being locked, is not.
		selection.initOrderingCheckboxHeader.doClick();
		assertEquals(3, order.getRowCount());
		assertTrue(vector("RCC_IRQn").isCodeOutsideMspInit());
		assertFalse(vector("NonMaskableInt_IRQn").isCodeOutsideMspInit());
		// The handler header clears column 3 wherever it is editable.
		selection.handlerGenerationCheckboxHeader.doClick();
		assertFalse(vector("RCC_IRQn").isIrqHandlerGenerated());

		assertEquals("USART1 global interrupt", order.getValueAt(0, 1));
		order.setRowSelectionInterval(0, 0);
		// Down swaps ranks with the next row and the selection follows; the second Up finds no row
		// above and does nothing.
		button(code, "Down").doClick();
		assertEquals("USART1 global interrupt", order.getValueAt(1, 1));
		assertEquals(1, order.getSelectedRow());
		button(code, "Up").doClick();
		button(code, "Up").doClick();
		assertEquals("USART1 global interrupt", order.getValueAt(0, 1));
		assertEquals(1, vector("USART1_IRQn").getRank());
	}

	@Test
	void tabIconFollowsTheErrorState() throws Exception {
		open("single-core.mcu");
		JTabbedPane pane = field(tabs, "jTabbedPaneNvic");
		// Icons are told apart by their descriptions.
		assertEquals("ConfigOK", ((ImageIcon) pane.getIconAt(0)).getDescription());
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		vector("USART1_IRQn").setInterruptPreemptionPriority(9);
		((JComboBox<?>) field(panel, "jComboBoxPriorityGroup")).setSelectedIndex(1);
		// Priority 9 is out of range under group index 1, so the NVIC tab shows an issue while the
		// code tab stays OK.
		assertEquals("ConfigIssue", ((ImageIcon) pane.getIconAt(0)).getDescription());
		assertEquals("ConfigOK", ((ImageIcon) pane.getIconAt(1)).getDescription());
	}

	@Test
	void uiSettingsAreWrittenAndReadBack() throws Exception {
		open("single-core.mcu");
		click(panel, "jCheckBoxSortByName");
		((JComboBox<?>) field(panel, "jComboBoxFilter")).setSelectedIndex(2);
		table.getColumnModel().getColumn(0).setPreferredWidth(333);
		// Closing the project and disabling the plugin store the sort, filter and column width,
		// which the next open restores.
		MxSystem.getMxSystem().fireEvent("EventMxSystemCloseProject", null);
		plugin.onDisable();

		open("single-core.mcu");
		assertTrue(((JCheckBox) field(panel, "jCheckBoxSortByName")).isSelected());
		assertEquals(2, ((JComboBox<?>) field(panel, "jComboBoxFilter")).getSelectedIndex());
		assertEquals(333, table.getColumnModel().getColumn(0).getPreferredWidth());
	}
}
