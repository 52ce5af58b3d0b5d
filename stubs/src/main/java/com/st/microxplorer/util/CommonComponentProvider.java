// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.util;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.IP;

import java.awt.Component;

/**
 * A plug-in that adds a component to the configuration of each IP.
 */
public interface CommonComponentProvider {

	Component getCommonComponent(IP ip);

	Component getCommonComponentPropertyChangeFirer(IP ip);

	ActionDoneListener getActionDoneListener();

	void setSaveData(boolean save, IP ip);

	String getCommonComponentState(IP ip);

	boolean isCommonComponentSupported(IP ip);
}
