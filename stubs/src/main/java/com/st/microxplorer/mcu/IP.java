// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

import com.st.microxplorer.util.LogicalParser;

import java.util.List;

/**
 * An IP instance of the MCU.
 */
public class IP {

	protected final Mcu mcu;
	private final String name;
	private boolean used;

	public LogicalParser parser;

	public IP(Mcu mcu, String name, boolean used) {
		this.mcu = mcu;
		this.name = name;
		this.used = used;
		this.parser = mcu.parser;
	}

	public String getName() {
		return name;
	}

	public String getInstanceName() {
		return name;
	}

	public boolean isUsed() {
		return used;
	}

	/**
	 * Host side: the user adds the IP to the configuration or takes it out.
	 */
	public void setUsed(boolean used) {
		this.used = used;
	}

	public boolean isForcedSetInBothTZContexts() {
		return false;
	}

	public NVICService getNVICService(IP ip) {
		return mcu.getNVICServiceList().get(0);
	}

	/**
	 * The NVICs its interrupts go to: all of the MCU's for GPIO or an IP forced in both TrustZone
	 * contexts, else only its own.
	 */
	public List<NVICService> getNVICServiceList() {
		if (this instanceof GPIOService || isForcedSetInBothTZContexts()) {
			return mcu.getNVICServiceList();
		}
		return List.of(getNVICService(this));
	}

	/**
	 * The stand-in keeps no parameter cache.
	 */
	public void clearRefParameterCache() {
	}
}
