// Stand-in for the host's class: the host program is not to be had here.
package com.st.components.swing;

/**
 * Receives the done events of a host configuration dialog.
 */
public interface ActionDoneListener {

	String OK = "OK";
	String CANCEL = "CANCEL";
	String APPLY = "APPLY";
	String UPDATE = "UPDATE";
	String RESTORE = "RESTORE";

	void done(Object o, Object ip);

	void done(Object o, Object ip, Object component);
}
