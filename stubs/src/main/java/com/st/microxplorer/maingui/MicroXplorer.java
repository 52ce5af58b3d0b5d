// Stand-in for the host program: its main window and its start. The host is not to be had here.
package com.st.microxplorer.maingui;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.nvic.Nvic;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The host's main window: the NVIC screen, and the configuration of one peripheral with its
 * "NVIC Settings" tab.
 */
public class MicroXplorer {

	/**
	 * The host's main panel: whether the project is modified.
	 */
	public static class MainPanel {
		private boolean modified = false;

		public boolean isModified() {
			return modified;
		}

		public void setModified() {
			modified = true;
		}

		public void resetModified() {
			modified = false;
		}
	}

	/**
	 * The host's main frame.
	 */
	public static class IMainFrame {
		private final MainPanel mainPanel = new MainPanel();

		public MainPanel getMainPanel() {
			return mainPanel;
		}
	}

	private static final IMainFrame mainFrame = new IMainFrame();

	public static IMainFrame getIMainFrame() {
		return mainFrame;
	}

	/**
	 * Arguments: the MCU description (file or resource, default single-core.mcu) and the
	 * peripheral to configure (default the first used one that has NVIC settings).
	 */
	public static void main(String[] args) throws Exception {
		Mcu mcu = Mcu.load(args.length > 0 ? args[0] : "single-core.mcu");
		MxSystem.getMxSystem().setMcu(mcu);
		SwingUtilities.invokeLater(() -> show(mcu, args.length > 1 ? args[1] : null));
	}

	private static void show(Mcu mcu, String peripheral) {
		JFrame frame = new JFrame("NVIC configuration - " + mcu.getName());
		List<NVICService> nvics = mcu.getNVICServiceList();
		Nvic plugin = new Nvic();
		plugin.setContext(nvics.get(0), mcu, frame);
		plugin.onEnable();

		// NVIC screen, with a selector of the NVIC service where there are several
		JPanel screen = new JPanel(new BorderLayout());
		screen.add(plugin.getUI(), BorderLayout.CENTER);
		if (nvics.size() > 1) {
			JComboBox<String> selector = new JComboBox<>();
			nvics.forEach(nvic -> selector.addItem(nvic.getName()));
			selector.addActionListener(e -> {
				// the host leaves the screen shown before opening the other one
				Component shown = ((BorderLayout) screen.getLayout()).getLayoutComponent(BorderLayout.CENTER);
				plugin.clearGraphicListeners(shown);
				plugin.setContext(nvics.get(selector.getSelectedIndex()), mcu, frame);
				screen.remove(shown);
				screen.add(plugin.getUI(), BorderLayout.CENTER);
				screen.revalidate();
				screen.repaint();
			});
			screen.add(selector, BorderLayout.NORTH);
		}

		// configuration of one peripheral
		CommonComponentProvider provider = CommonComponent.getProvider("NVIC");
		IP ip = peripheral != null ? mcu.getIP(peripheral) : null;
		for (int i = 0; ip == null && i < mcu.getIPs().size(); i++) {
			IP candidate = mcu.getIPs().get(i);
			if (candidate.isUsed() && !(candidate instanceof NVICService) && provider.isCommonComponentSupported(candidate)) {
				ip = candidate;
			}
		}
		IP configured = ip;
		JTabbedPane configTabs = new JTabbedPane();
		Component settings = provider.getCommonComponent(configured);
		configTabs.addTab("NVIC Settings", settings != null ? settings : new JLabel("No NVIC settings"));
		JLabel status = new JLabel();
		Runnable updateStatus = () -> {
			plugin.setConfigurationState();
			status.setText("NVIC: " + plugin.getCommonComponentState(null) + "    " + configured.getInstanceName() + ": "
					+ provider.getCommonComponentState(configured));
		};
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		String[][] actions = { { "Apply", ActionDoneListener.APPLY }, { "OK", ActionDoneListener.OK },
				{ "Cancel", ActionDoneListener.CANCEL }, { "Restore Default", ActionDoneListener.RESTORE } };
		for (String[] action : actions) {
			JButton button = new JButton(action[0]);
			button.addActionListener(e -> {
				provider.getActionDoneListener().done(action[1], configured);
				updateStatus.run();
			});
			buttons.add(button);
		}
		JPanel config = new JPanel(new BorderLayout());
		config.add(configTabs, BorderLayout.CENTER);
		config.add(buttons, BorderLayout.SOUTH);

		JTabbedPane main = new JTabbedPane();
		main.addTab("NVIC", screen);
		main.addTab(configured.getInstanceName() + " Configuration", config);
		main.addChangeListener(e -> {
			if (main.getSelectedComponent() == config) {
				provider.getActionDoneListener().done(ActionDoneListener.UPDATE, configured);
			}
			updateStatus.run();
		});
		updateStatus.run();

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				MxSystem.getMxSystem().fireEvent("EventMxSystemCloseProject", null);
				plugin.onDisable();
				frame.dispose();
			}
		});
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().add(main, BorderLayout.CENTER);
		frame.getContentPane().add(status, BorderLayout.SOUTH);
		frame.setSize(1000, 750);
		frame.setVisible(true);
	}
}
