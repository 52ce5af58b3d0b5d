package com.st.microxplorer.plugins.ip.nvic;

/**
 * Told of every cell that an NVIC table model changes.
 */
public interface NvicCellListener {

	void cellChanged(int row, int col);
}
