// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

/**
 * A DMA IP of the DMA3 kind.
 */
public class DMA3Service extends IP {

	public DMA3Service(Mcu mcu, String name, boolean used) {
		super(mcu, name, used);
	}
}
