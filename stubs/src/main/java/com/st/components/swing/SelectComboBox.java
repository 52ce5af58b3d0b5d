// Stand-in for the host's class: the host program is not to be had here.
package com.st.components.swing;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Combo box with one action listener at a time; a value may also be typed in.
 */
@SuppressWarnings({ "serial", "rawtypes" })
public class SelectComboBox extends JComboBox {

	private ActionListener listener = null;

	public SelectComboBox() {
		setEditable(true);
	}

	/**
	 * Replaces the listener set before.
	 */
	public void setListener(ActionListener l) {
		if (listener != null) {
			removeActionListener(listener);
		}
		listener = l;
		addActionListener(l);
	}
}
