// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.customgui;

import java.awt.Color;

/**
 * Colours of the host's chart.
 */
public enum STGraphicChart {
	Yellow(new Color(204, 153, 0)), LightGray(Color.LIGHT_GRAY), Fuchsia(new Color(230, 0, 126));

	private final Color color;

	STGraphicChart(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}
}
