// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.customgui;

/**
 * Screen scaling of the host; the stand-in draws at scale 1.
 */
public class STGuiConst {

	public static int resizeInt(double size) {
		return (int) Math.round(size);
	}
}
