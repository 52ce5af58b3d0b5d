// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

/**
 * The GPIO IP.
 */
public class GPIOService extends IP {

	public GPIOService(Mcu mcu, String name, boolean used) {
		super(mcu, name, used);
	}
}
