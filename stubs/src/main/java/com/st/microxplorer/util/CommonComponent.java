// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.util;

import java.util.HashMap;

/**
 * Registry of the common component providers, by name.
 */
public class CommonComponent {

	private static final HashMap<String, CommonComponentProvider> providers = new HashMap<>();

	public static void addProvider(String name, CommonComponentProvider provider) {
		providers.put(name, provider);
	}

	public static CommonComponentProvider getProvider(String name) {
		return providers.get(name);
	}
}
