// Stand-in for the host's class: the host's art is not to be had here.
package com.st.microxplorer.customgui;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icons of the host: blank placeholders of the asked size, described by their name.
 */
public enum IconsList {
	ConfigIssue, ConfigOK, Previous, Next;

	public ImageIcon getIcon(int size) {
		return getIcon(size, size);
	}

	public ImageIcon getIcon(int width, int height) {
		return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), name());
	}
}
