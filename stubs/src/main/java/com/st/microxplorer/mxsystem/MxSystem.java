// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.mcu.Mcu;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The host's system: the current MCU and the events sent to the plug-ins.
 */
public class MxSystem {

	private static final MxSystem mxSystem = new MxSystem();

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private Mcu mcu = null;

	public static MxSystem getMxSystem() {
		return mxSystem;
	}

	public static Mcu getMxMcu() {
		return mxSystem.mcu;
	}

	public Mcu getMcu() {
		return mcu;
	}

	/**
	 * Host side: makes the given MCU the current one.
	 */
	public void setMcu(Mcu mcu) {
		this.mcu = mcu;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * Host side: sends an event such as EventMcuChangePinContext, EventMcuSetIPParameter or
	 * EventMxSystemCloseProject, with MxSystem as its source.
	 */
	public void fireEvent(String eventName, Object oldValue) {
		support.firePropertyChange(new PropertyChangeEvent(this, eventName, oldValue, null));
	}
}
