// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.util;

/**
 * A named value that conditions of the parser can read.
 */
public interface IMXSemaphore {

	double getValue();
}
