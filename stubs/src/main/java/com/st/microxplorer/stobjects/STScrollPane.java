// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.stobjects;

import javax.swing.JScrollPane;

/**
 * The host's scroll pane.
 */
@SuppressWarnings("serial")
public class STScrollPane extends JScrollPane {
}
