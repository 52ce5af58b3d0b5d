/*
 * Prepares each NVIC test. resetHost clears the shared preferences and host flags; start loads an
 * MCU description, gives it to MxSystem and enables a Nvic plug-in on the first NVIC service;
 * stopPlugin disables that plug-in afterwards. OnEventThread runs every test and every @AfterEach
 * method on the Swing event thread. mcu, nvic and plugin are set only by start, so openScreen and
 * vector need start called first.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Starts the plug-in as the host does: an MCU loaded by the host stand-in, a Nvic plug-in handed
 * its NVIC service.
 */
@ExtendWith(NvicTestSupport.OnEventThread.class)
abstract class NvicTestSupport {

	/**
	 * Runs each test and its clean-up on the Swing event thread, as the host runs the plug-in.
	 */
	static class OnEventThread implements InvocationInterceptor {
		@Override
		public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> method,
				ExtensionContext context) throws Throwable {
			onEventThread(invocation);
		}

		@Override
		public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> method,
				ExtensionContext context) throws Throwable {
			onEventThread(invocation);
		}

		private static void onEventThread(Invocation<Void> invocation) throws Throwable {
			Throwable[] failure = new Throwable[1];
			// invokeAndWait would wrap a failure in InvocationTargetException. Instead the failure
			// is caught inside the runnable, kept in a one-slot array that the lambda can write
			// to, and rethrown unchanged, so assertion failures are reported as they are.
			SwingUtilities.invokeAndWait(() -> {
				try {
					invocation.proceed();
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			if (failure[0] != null) {
				throw failure[0];
			}
		}
	}

	/**
	 * Tests start from this description with FREERTOS unused by replacing "ip FREERTOS used".
	 * SysTick's empty IP field gives it no IP.
	 */
	static final String FREERTOS_MCU = String.join("\n", "mcu STM32F4TEST", "core ARM Cortex-M4", "priorityBits 4",
			"nvic NVIC", "ip USART1 used", "ip TIM2 used", "ip FREERTOS used",
			"vector SysTick_IRQn | System tick timer | | system timebase rtos",
			"vector USART1_IRQn | USART1 global interrupt | USART1 | usesos",
			"vector TIM2_IRQn | TIM2 global interrupt | TIM2");

	Mcu mcu;
	NVICService nvic;
	Nvic plugin;

	@BeforeEach
	void resetHost() throws Exception {
		// ToolPreferences keeps its values in this java.util.prefs node, which outlives the
		// process, so a sort choice saved by one test would otherwise reach the next.
		Preferences.userNodeForPackage(ToolPreferences.class).clear();
		NvicPanel.needReadFromToolPref = true;
		MicroXplorer.getIMainFrame().getMainPanel().resetModified();
	}

	@AfterEach
	void stopPlugin() {
		// Null when start was never called, or when the test already disabled the plug-in and
		// cleared this field.
		if (plugin != null) {
			plugin.onDisable();
		}
	}

	/**
	 * A shipped description by its name, or the text of the test's own one.
	 */
	Nvic start(String description) throws Exception {
		String path = description;
		// Inline text is told apart by its line break and written to a temporary file, since
		// Mcu.load reads only files or resources.
		if (description.contains("\n")) {
			File file = File.createTempFile("nvic", ".mcu");
			file.deleteOnExit();
			Files.writeString(file.toPath(), description);
			path = file.getPath();
		}
		mcu = Mcu.load(path);
		MxSystem.getMxSystem().setMcu(mcu);
		nvic = mcu.getNVICServiceList().get(0);
		plugin = new Nvic();
		plugin.setContext(nvic, mcu, null);
		plugin.onEnable();
		return plugin;
	}

	NvicTabbedPanel openScreen() {
		return (NvicTabbedPanel) plugin.getUI();
	}

	NvicVector vector(String name) {
		return nvic.getHwSortedVectors(null).stream().filter(v -> v.getName().equals(name)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// Searches the runtime class and then each superclass for a declared field. The unchecked
		// cast is settled where the caller assigns the result, so a wrong type fails there.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The row of the table whose first column shows that text, or -1.
	 */
	static int row(javax.swing.JTable table, String text) {
		for (int i = 0; i < table.getRowCount(); i++) {
			// Matches the text in column 0 or in column 1.
			if (text.equals(table.getValueAt(i, 0)) || text.equals(table.getValueAt(i, 1))) {
				return i;
			}
		}
		return -1;
	}

	static void select(javax.swing.JTable table, String text) {
		int row = row(table, text);
		// A missing row gives -1, which setRowSelectionInterval rejects with
		// IllegalArgumentException.
		table.setRowSelectionInterval(row, row);
	}

	static AbstractButton button(Container container, String text) {
		// Searches depth-first in component order. Buttons are containers too, so a button's
		// children are searched when its own text does not match.
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Runs what the tables left for later on the event thread.
	 */
	static void flushEvents() {
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		// The exit is queued behind the events already pending, and entering the secondary loop
		// keeps dispatching those events until the exit runs, even when called on the event
		// thread.
		SwingUtilities.invokeLater(loop::exit);
		loop.enter();
	}
}
