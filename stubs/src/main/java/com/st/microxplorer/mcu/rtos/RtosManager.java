// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu.rtos;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;

/**
 * Tells which RTOS owns the MCU: FreeRTOS when its IP is used.
 */
public class RtosManager {

	private final Mcu mcu;

	public RtosManager(Mcu mcu) {
		this.mcu = mcu;
	}

	public boolean isRtosActivated(String context) {
		IP freeRtos = mcu.getIP("FREERTOS");
		return freeRtos != null && freeRtos.isUsed();
	}

	public String getCurrentRtosOwner(NVICService nvic) {
		return isRtosActivated(nvic.getContext()) ? "FREERTOS" : null;
	}
}
