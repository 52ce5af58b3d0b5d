// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.plugins.ipmanager.pluginmanagement;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;

import java.awt.Component;
import java.awt.Window;

/**
 * Base class of the plug-ins that give an IP its screen.
 */
public abstract class IPUIPlugin {

	protected IP ip;
	protected Mcu mcu;
	protected String mState;

	private Window parent;

	/**
	 * Host side: hands the plug-in its IP, the MCU and the main window.
	 */
	public void setContext(IP ip, Mcu mcu, Window parent) {
		this.ip = ip;
		this.mcu = mcu;
		this.parent = parent;
	}

	public IP getIP() {
		return ip;
	}

	public Window getParent() {
		return parent;
	}

	public abstract Component getUI();

	public void onEnable() {
	}

	public void onDisable() {
	}

	public abstract void setConfigurationState();

	public abstract void clearGraphicListeners(Component ipPluginUI);
}
