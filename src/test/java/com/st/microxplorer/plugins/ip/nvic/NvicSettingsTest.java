/*
 * Drives the NVIC plug-in as the host would: each test loads an MCU description with start, takes
 * a peripheral's settings component from the provider registered under "NVIC", edits its tables or
 * its vectors, fires host events through MxSystem or done events through the provider, and then
 * asserts on table cells, vector state, configuration states or parser semaphores. Each settings
 * component holds one NvicIntPanel per NVIC that its IP's interrupts go to.
 */
package com.st.microxplorer.plugins.ip.nvic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.NvicVector;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.HeadlessException;

import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/**
 * A peripheral's NVIC settings, the host's events and the plug-in's life: jobs 15 to 20.
 */
class NvicSettingsTest extends NvicTestSupport {

	CommonComponentProvider provider;

	IP ip(String name) {
		return mcu.getIP(name);
	}

	/**
	 * Checks that the provider registered under "NVIC" is the plug-in just started. A null
	 * component, as for FREERTOS, passes the cast and comes back as null.
	 */
	MultiNvicIntPanel settings(String description, String ipName) throws Exception {
		start(description);
		provider = CommonComponent.getProvider("NVIC");
		assertSame(plugin, provider);
		return (MultiNvicIntPanel) provider.getCommonComponent(ip(ipName));
	}

	NvicTable table(MultiNvicIntPanel settings, int panel) {
		return settings.getNvicIntPanel().get(panel).nvicTableInterrupts;
	}

	@Test
	void peripheralSettingsListItsInterruptsPerNvic() throws Exception {
		MultiNvicIntPanel settings = settings("single-core.mcu", "TIM1");
		assertEquals(1, settings.getNvicIntPanel().size());
		NvicTable table = table(settings, 0);
		assertEquals(2, table.getRowCount());
		// Column 1, the enable box, is editable; column 2 is not.
		assertTrue(table.getModel().isCellEditable(0, 1));
		assertFalse(table.getModel().isCellEditable(0, 2));
		assertNull(provider.getCommonComponent(ip("FREERTOS")));

		// Inside a tabbed pane the settings set their own tab's icon. IconsList names each icon by
		// its constant, so an enabled row shows up as ConfigOK.
		JTabbedPane host = new JTabbedPane();
		host.addTab("NVIC Settings", settings);
		table.setRowSelectionInterval(0, 0);
		table.setValueAt(true, 0, 1);
		assertEquals("ConfigOK", ((ImageIcon) host.getIconAt(0)).getDescription());

		// GPIO's interrupts go to every NVIC, so the two services of trustzone.mcu give two
		// panels.
		assertEquals(2, settings("trustzone.mcu", "GPIO").getNvicIntPanel().size());
	}

	@Test
	void doneEventsApplyCancelRestoreAndUpdate() throws Exception {
		MultiNvicIntPanel settings = settings("single-core.mcu", "USART1");
		NvicTable table = table(settings, 0);
		NvicVector usart = vector("USART1_IRQn");
		// CANCEL without an APPLY drops the table edit, so the vector stays disabled.
		table.setValueAt(true, 0, 1);
		provider.getActionDoneListener().done(ActionDoneListener.CANCEL, ip("USART1"));
		assertFalse(usart.isEnabled());

		// After an APPLY, CANCEL returns to the applied state: the enable stays, and the priority
		// set straight on the vector goes back from 3 to 0.
		table.setValueAt(true, 0, 1);
		provider.getActionDoneListener().done(ActionDoneListener.APPLY, ip("USART1"));
		usart.setInterruptPreemptionPriority(3);
		provider.getActionDoneListener().done(ActionDoneListener.CANCEL, ip("USART1"));
		assertTrue(usart.isEnabled());
		assertEquals(0, usart.getInterruptPreemptionPriority());

		// RESTORE returns to the defaults, disabled with priority 0, whatever was applied before.
		usart.setInterruptPreemptionPriority(3);
		provider.getActionDoneListener().done(ActionDoneListener.RESTORE, ip("USART1"));
		assertFalse(usart.isEnabled());
		assertEquals(0, usart.getInterruptPreemptionPriority());

		usart.setInterruptEnabledFromUi(true, null, false);
		provider.getActionDoneListener().done(ActionDoneListener.UPDATE, ip("USART1"));
		assertEquals(true, table.getValueAt(0, 1));

		provider.setSaveData(false, ip("USART1"));
		assertFalse(table.bSaveVectors);
		assertThrows(UnsupportedOperationException.class,
				() -> provider.getActionDoneListener().done(ActionDoneListener.OK, ip("USART1"), settings));
	}

	@Test
	void updateAddsAndRemovesNvicPanels() throws Exception {
		MultiNvicIntPanel settings = settings("trustzone.mcu", "GPIO");
		// After a panel is taken out by hand, UPDATE builds the list back up to one panel per
		// NVIC.
		NvicIntPanel removed = settings.getNvicIntPanel().get(1);
		settings.removeNvicIntPanel(removed);
		provider.getActionDoneListener().done(ActionDoneListener.UPDATE, ip("GPIO"));
		assertEquals(2, settings.getNvicIntPanel().size());
		// the removed panel no longer follows the host's events
		ip("GPIO").setUsed(true);
		// Enables GPIO's first vector on the removed panel's NVIC. The pin-context event then
		// refreshes the new panel at index 1 but not the removed one.
		removed.nvic.getHwSortedVectors("GPIO").get(0).setInterruptEnabledFromUi(true, null, false);
		MxSystem.getMxSystem().fireEvent("EventMcuChangePinContext", null);
		assertEquals(true, settings.getNvicIntPanel().get(1).nvicTableInterrupts.getValueAt(0, 1));
		assertEquals(false, removed.nvicTableInterrupts.getValueAt(0, 1));

		// LPUART1 is not GPIO, so its interrupts go only to its own NVIC and UPDATE keeps a single
		// panel.
		MultiNvicIntPanel lpuart = (MultiNvicIntPanel) provider.getCommonComponent(ip("LPUART1"));
		provider.getActionDoneListener().done(ActionDoneListener.UPDATE, ip("LPUART1"));
		assertEquals(1, lpuart.getNvicIntPanel().size());
	}

	@Test
	void configurationStates() throws Exception {
		start("single-core.mcu");
		assertTrue(plugin.isCommonComponentSupported(ip("USART1")));
		assertFalse(plugin.isCommonComponentSupported(ip("FREERTOS")));
		// A null IP asks for the state of the whole NVIC. With nothing enabled it is
		// NOT_CONFIGURED, and setConfigurationState stores that same value in mState.
		assertEquals("NOT_CONFIGURED", plugin.getCommonComponentState(null));
		plugin.setConfigurationState();
		assertEquals("NOT_CONFIGURED", field(plugin, "mState"));

		NvicVector usart = vector("USART1_IRQn");
		usart.setInterruptEnabledFromUi(true, null, false);
		usart.setEnabledByUser(true);
		assertEquals("CONFIGURED", plugin.getCommonComponentState(null));
		assertEquals("CONFIGURED", plugin.getCommonComponentState(ip("USART1")));
		// Sub-priority 1 turns both the whole state and USART1's state to Error. TIM1, whose
		// vector is untouched, stays CONFIGURED.
		usart.setInterruptSubPriority(1);
		assertEquals("Error", plugin.getCommonComponentState(null));
		assertEquals("Error", plugin.getCommonComponentState(ip("USART1")));
		assertEquals("CONFIGURED", plugin.getCommonComponentState(ip("TIM1")));

		// Given an IP that is not an NVIC service as its context, the plug-in reports NOT_USED and
		// has no screen.
		plugin.setContext(ip("USART1"), mcu, null);
		assertEquals("NOT_USED", plugin.getCommonComponentState(null));
		assertNull(plugin.getUI());
	}

	@Test
	void lpbamModeCountsAnUnconfiguredNvicAsConfigured() throws Exception {
		// An inline description with an lpbam line: the LPUART1 vector is never enabled, yet the
		// state is CONFIGURED.
		start("mcu STM32U5TEST\ncore ARM Cortex-M33\nlpbam\nnvic NVIC\nip LPUART1 used\n"
				+ "vector LPUART1_IRQn | LPUART1 global interrupt | LPUART1");
		assertEquals("CONFIGURED", plugin.getCommonComponentState(null));
	}

	@Test
	void hostEventsRefreshScreenAndPanels() throws Exception {
		start("mcu STM32U5TEST\ncore ARM Cortex-M33\nnvic NVIC\nip GPIO used gpio\nip GPDMA1 used dma3\nip RTC used\n"
				+ "vector EXTI0_IRQn | EXTI line0 interrupt | GPIO | exti\n"
				+ "vector GPDMA1_Channel0_IRQn | GPDMA1 channel 0 interrupt | GPDMA1 | dma\n"
				+ "vector RTC_IRQn | RTC global interrupt | RTC");
		NvicPanel panel = field(openScreen(), "nvicPanel");
		MultiNvicIntPanel gpio = (MultiNvicIntPanel) plugin.getCommonComponent(ip("GPIO"));
		MultiNvicIntPanel dma = new MultiNvicIntPanel(ip("GPDMA1"));
		MultiNvicIntPanel rtc = new MultiNvicIntPanel(ip("RTC"));
		for (String name : new String[] { "EXTI0_IRQn", "GPDMA1_Channel0_IRQn", "RTC_IRQn" }) {
			vector(name).setInterruptEnabledFromUi(true, null, false);
		}

		// The pin-context event refreshes the NVIC screen and the GPIO settings but leaves the
		// GPDMA1 settings empty. Those settings, and RTC's, follow EventMcuSetIPParameter when it
		// carries their IP's name.
		MxSystem.getMxSystem().fireEvent("EventMcuChangePinContext", null);
		assertEquals(true, panel.nvicTableInterrupts.getValueAt(0, 1));
		assertEquals(true, table(gpio, 0).getValueAt(0, 1));
		assertTrue(dma.isEmpty());
		MxSystem.getMxSystem().fireEvent("EventMcuSetIPParameter", "GPDMA1");
		assertEquals(true, table(dma, 0).getValueAt(0, 1));
		MxSystem.getMxSystem().fireEvent("EventMcuSetIPParameter", "RTC");
		assertEquals(true, table(rtc, 0).getValueAt(0, 1));
		// These two were built directly rather than through the plug-in, so the test takes them
		// off MxSystem's listeners itself.
		MxSystem.getMxSystem().removePropertyChangeListener(dma);
		MxSystem.getMxSystem().removePropertyChangeListener(rtc);

		((javax.swing.JCheckBox) field(panel, "jCheckBoxSortByName")).doClick();
		MxSystem.getMxSystem().fireEvent("EventMxSystemCloseProject", null);
		assertTrue(NvicPanel.needReadFromToolPref);
		assertEquals("true", com.st.components.swing.ToolPreferences.getPreferencesAccessor()
				.readString("NVIC.sortedByNames", null));
	}

	@Test
	void listenersFollowEnableAndDisable() throws Exception {
		start("single-core.mcu");
		NvicPanel panel = field(openScreen(), "nvicPanel");
		MultiNvicIntPanel settings = (MultiNvicIntPanel) plugin.getCommonComponent(ip("USART1"));
		// After onDisable, neither the screen nor the settings react to host events. plugin is set
		// to null so that stopPlugin does not disable it a second time.
		plugin.onDisable();
		plugin = null;
		vector("USART1_IRQn").setInterruptEnabledFromUi(true, null, false);
		MxSystem.getMxSystem().fireEvent("EventMcuChangePinContext", null);
		MxSystem.getMxSystem().fireEvent("EventMcuSetIPParameter", "RTC");
		assertEquals(false, panel.nvicTableInterrupts.getValueAt(row(panel.nvicTableInterrupts,
				"USART1 global interrupt"), 1));
		assertEquals(false, table(settings, 0).getValueAt(0, 1));
	}

	@Test
	void rtosPriorityWarningWhenFreeRtosBecomesUsed() throws Exception {
		// FREERTOS starts unused, so USART1, flagged usesos, keeps priority 0 when it is enabled.
		start(FREERTOS_MCU.replace("ip FREERTOS used", "ip FREERTOS"));
		NvicVector usart = vector("USART1_IRQn");
		usart.setInterruptEnabledFromUi(true, null, false);
		assertEquals(0, usart.getInterruptPreemptionPriority());
		openScreen();
		// Once FREERTOS is used, reopening the screen throws HeadlessException because it tries to
		// show a window without a display. Even so, USART1's priority has already been raised to 5
		// and preemptionPriorityModified stays false.
		ip("FREERTOS").setUsed(true);
		assertThrows(HeadlessException.class, this::openScreen);
		assertEquals(5, usart.getInterruptPreemptionPriority());
		assertFalse(nvic.preemptionPriorityModified);
	}

	@Test
	void semaphoresWhileScreenAndTabAreOpen() throws Exception {
		start("single-core.mcu");
		NvicTabbedPanel tabs = openScreen();
		// Opening the screen sets TEMP_NVIC_SEM to 1 and Cancel removes it. A peripheral's
		// settings set TEMP_USART1_NVIC_SEM, which both OK and CANCEL remove.
		assertEquals(1.0, nvic.parser.getSemaphore("TEMP_NVIC_SEM").getValue());
		button(tabs, "Cancel").doClick();
		assertNull(nvic.parser.getSemaphore("TEMP_NVIC_SEM"));

		plugin.getCommonComponent(ip("USART1"));
		assertEquals(1.0, nvic.parser.getSemaphore("TEMP_USART1_NVIC_SEM").getValue());
		plugin.done(ActionDoneListener.OK, ip("USART1"));
		assertNull(nvic.parser.getSemaphore("TEMP_USART1_NVIC_SEM"));
		plugin.getCommonComponent(ip("USART1"));
		plugin.done(ActionDoneListener.CANCEL, ip("USART1"));
		assertNull(nvic.parser.getSemaphore("TEMP_USART1_NVIC_SEM"));
	}
}
