// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.util;

import java.util.HashMap;

/**
 * Condition parser: keeps the semaphores that conditions read, by name.
 */
public class LogicalParser {

	private final HashMap<String, IMXSemaphore> semaphores = new HashMap<>();

	public void addSemaphore(String name, IMXSemaphore semaphore) {
		semaphores.put(name, semaphore);
	}

	public void removeSemaphore(String name) {
		semaphores.remove(name);
	}

	/**
	 * The host's lookup of a semaphore by name; null when none is registered.
	 */
	public IMXSemaphore getSemaphore(String name) {
		return semaphores.get(name);
	}

	/**
	 * The stand-in evaluates no conditions, so it has no cache to clear.
	 */
	public void clearCache() {
	}
}
