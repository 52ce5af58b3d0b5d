// Stand-in for the host's class: the host program is not to be had here.
package com.st.components.swing;

import java.util.prefs.Preferences;

/**
 * Tool preferences, kept by java.util.prefs so that they outlive the process.
 */
public class ToolPreferences {

	private static final ToolPreferences accessor = new ToolPreferences();

	private final Preferences node = Preferences.userNodeForPackage(ToolPreferences.class);

	public static ToolPreferences getPreferencesAccessor() {
		return accessor;
	}

	public String readString(String key, String defaultValue) {
		return node.get(key, defaultValue);
	}

	public void writeString(String key, String value) {
		node.put(key, value);
	}
}
