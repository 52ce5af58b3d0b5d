/*
 * Shows the interrupt vectors of an NVIC service, or of one peripheral instance when an instance
 * name is given, as an editable Swing table with columns for name, enable flag, preemption
 * priority, an optional sub priority and an optional FreeRTOS-functions flag. The three-argument
 * buildTable collects the vectors once, snapshots them for cancel, and passes them to the
 * collection overload. That overload fills the row arrays, the renderer's tooltips and colours,
 * the per-row combo editors and the read-only cells, then installs a new NvicTableModel. Edits
 * reach the vectors through setValueAt, which validates and writes through, and through
 * cellChanged, which the model calls back and which may rebuild the table. apply takes a snapshot,
 * cancel writes the snapshot back, ok drops it, and apply and ok store column widths in
 * preferences.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.EachRowEditor;
import com.st.components.swing.SelectComboBox;
import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.rtos.RtosManager;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class NvicTable extends JTable implements NvicCellListener {

	/**
	 * Peripheral instance shown, or null for the whole NVIC; it also forms part of the window name
	 * and of the preference keys for column widths.
	 */
	private String instanceName;

	private NvicPanel panel = null;

	private NVICService nvic;

	/**
	 * Row data handed to the model, one Object[5] per displayed vector, in the same order as the
	 * row-indexed arrays below.
	 */
	private ArrayList<Object[]> elems = null;
	/**
	 * Maps a vector name to its row index; rebuilt on every build.
	 */
	private HashMap<String, Integer> elemsFinder = new HashMap<String, Integer>();
	/**
	 * Vector name per displayed row, followed by a null after the last row; it is sized for every
	 * vector, so unused slots past the null are left unset.
	 */
	private String[] interrupts = null;
	/**
	 * Per-row flags filled by buildTable and read by the isXxx accessors and resetFontColor;
	 * indexed by table row, not by vector position.
	 */
	private boolean[] enableConfigurable = null;
	private boolean[] managed = null;
	private boolean[] selectable = null;

	/**
	 * Column headers; an entry stays null when that column (sub priority or OS calls) is not used.
	 */
	private String[] title = new String[5];

	/**
	 * Built once from the hardware-ordered list; sortedVectors is sorted in place on demand, while
	 * unsortedVectors keeps the hardware order.
	 */
	private ArrayList<NvicVector> sortedVectors = null;
	private ArrayList<NvicVector> unsortedVectors = null;
	/**
	 * Cloned vectors that cancel writes back; null means there is nothing to restore.
	 */
	private ArrayList<NvicVector> savedVectors = null;
	/**
	 * Keyed by the exact text of column 0, including the "Time base: " prefix, so any row's label
	 * finds its vector.
	 */
	private HashMap<String, NvicVector> hashVectors = null;

	private boolean showall;

	private NvicTableRenderer nvicRenderer = null;

	private EachRowEditor editor = null;

	/**
	 * When true, priority cells are drawn grey; update sets it through editPrio(false).
	 */
	private boolean disablePrio = false;

	/**
	 * False when the SubPriority parameter is hidden; column 3 then holds the OS-functions flag
	 * instead.
	 */
	private boolean subprio = true;

	private NvicTable table;

	private NvicTableModel model = null;

	/**
	 * Column of the FreeRTOS-functions flag: 4, or 3 once the sub priority column is dropped.
	 */
	protected int osCallsIndex = 4;
	private boolean freeRtos = false;

	protected final static String osCalls = "Uses FreeRTOS functions";

	/**
	 * USB remap state taken with the snapshot so cancel can restore it together with the vectors.
	 */
	private boolean usbInterruptsRemapped = false;

	/**
	 * When true, the first build takes a snapshot for cancel if none exists.
	 */
	protected boolean bSaveVectors = true;

	public NvicTable(String inst, JComponent parent, NVICService n) {
		super();
		nvic = n;

		setRowHeight(STGuiConst.resizeInt(20d));

		if (parent != null)
			panel = (NvicPanel) parent;

		table = this;

		if (inst != null)
			setName(inst.toLowerCase() + "_nvictable");
		else
			setName("nvictable");

		// Column titles come from the comments of the IRQn, PreemptionPriority and SubPriority
		// parameters; a hidden SubPriority leaves title[3] null and turns off the sub priority
		// column.
		for (RefParameter refparam : nvic.getAllRefParameters()) {
			switch (refparam.getName()) {
			case "IRQn":
				title[0] = nvic.getUserName() + " " + refparam.getComment();
				title[1] = "Enabled";
				break;
			case "PreemptionPriority":
				title[2] = refparam.getComment();
				break;
			case "SubPriority":
				if (refparam.isVisible())
					title[3] = refparam.getComment();
				else {
					title[3] = null;
					subprio = false;
				}
				break;
			default:
				break;
			}
		}

		if (!subprio)
			osCallsIndex--;

		// The FreeRTOS column is worked out only for the NVIC-wide table; instance tables keep
		// freeRtos false.
		if (inst == null) {
			freeRtos = nvic.isRtosUsed() && nvic.supportFreeRtosSpecific();

			IP freeRTOS = nvic.getMcu().getIP("FREERTOS");
			if (freeRTOS != null) {
				// The XOR is true only when the NVIC's view of FreeRTOS use disagrees with whether
				// the FREERTOS IP is used; the NVIC settings are then brought in line and the IP's
				// state wins.
				if ((nvic.isFreeRtosUsed() && nvic.isRtosUsed()) ^ freeRTOS.isUsed()) {
					nvic.updateRtosSettings(freeRTOS);
					freeRtos = freeRTOS.isUsed();
				}
			}
		}


		if (freeRtos)
			title[osCallsIndex] = osCalls;
		else
			title[osCallsIndex] = null;

		instanceName = inst;

		nvic = n;
	}

	/**
	 * Only sets the flag; the grey priority columns appear at the next buildTable.
	 */
	public void editPrio(boolean edit) {
		disablePrio = !edit;
	}

	/**
	 * Takes a fresh snapshot of the current vectors, so a later cancel returns to this point.
	 */
	public void apply() {
		saveVectors();
		saveColumnWidth(instanceName);
	}

	public void ok() {
		resetSavedVectors();

		saveColumnWidth(instanceName);
	}

	/**
	 * Writes the snapshot back through three setInterruptParameters overloads: enable and
	 * priorities, then code generation flags, then rank. With no snapshot it does nothing.
	 */
	public void cancel() {
		if (savedVectors != null) {
			nvic.restoreUsbInterruptsRemapped(usbInterruptsRemapped);
			for (NvicVector vector : savedVectors) {
				nvic.setInterruptParameters(vector.getName(), vector.isEnabled(), vector.isEnabledByUser(),
						vector.getInterruptPreemptionPriority(), vector.getInterruptSubPriority(),
						vector.isPreemptionPriorityModifiedByUser(), vector.usesOsFunctions(), vector.isForced(),
						vector.isHalHandlerNeeded());
				nvic.setInterruptParameters(vector.getName(), vector.isCodeOutsideMspInit(),
						vector.isIrqHandlerGenerated(), vector.isHalHandlerNeeded());
				nvic.setInterruptParameters(vector.getName(), vector.getRank());
			}
		}
	}

	/**
	 * Resets each vector: non-forced ones are disabled, priorities drop to the minimum, sub
	 * priority goes to 0, and the IRQ handler is generated unless the RTOS handles it. update then
	 * rebuilds with priorities greyed.
	 */
	public void restoreDefault() {
		List<NvicVector> vectors = nvic.getHwSortedVectors(instanceName);

		for (NvicVector vector : vectors) {
			if (!vector.isForced()) {
				vector.setInterruptEnabledFromUi(false, instanceName, false);
				vector.setEnabledByUser(false);
			}

			vector.setInterruptPreemptionPriority(nvic.getPreemptionPriorityMin());
			vector.setPreemptionPriorityModifiedByUser(false);
			if (subprio)
				vector.setInterruptSubPriority(0);
			vector.setUseOsFunctions(vector.isUseOsFunctionsToBeSet());
			vector.setCodeOutsideMspInit(false);
			vector.setIrqHandlerGenerated(!vector.isHandledByRtos());

		}

		update();
	}

	/**
	 * Out-of-range rows and arrays not yet built both yield false, through the caught exception.
	 */
	public boolean isManaged(int i) {
		try {
			return managed[i];
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isEnableConfigurable(int i) {
		try {
			return enableConfigurable[i];
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isSelectable(int i) {
		try {
			return selectable[i];
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Rebuilds all row state from vectors. Rows are counted by cur only for vectors that are kept,
	 * so every row-indexed array, tooltip and colour uses the same index as the model row.
	 */
	public NvicTableModel buildTable(boolean showAllInterrupts, boolean showOnlyEnabledIps,
			Collection<NvicVector> vectors) {
		int[] width = null;
		if (elems != null) {
			TableModel model = getModel();
			width = new int[model.getColumnCount()];
			for (int i = 0; i < width.length; i++) {
				TableColumnModel colModel = getColumnModel();
				TableColumn col = colModel.getColumn(i);
				width[i] = col.getWidth();
			}
		}

		final ArrayList<Object[]> newElems = new ArrayList<Object[]>();
		final HashMap<String, Integer> newElemsFinder = new HashMap<String, Integer>();

		// interrupts gets one extra slot so the null end marker fits even when every vector is
		// shown.
		interrupts = new String[vectors.size() + 1];
		managed = new boolean[vectors.size()];
		enableConfigurable = new boolean[vectors.size()];
		selectable = new boolean[vectors.size()];
		nvicRenderer = new NvicTableRenderer();
		int cur = 0;

		// A new editor is made on each build, so combo boxes from an earlier build are dropped.
		editor = new EachRowEditor("NVIC Table", this);

		nvic.clearRefParameterCache();

		RtosManager rtosManager=MxSystem.getMxMcu().getRtosManager();
		boolean rtosActivated=rtosManager.isRtosActivated(nvic.getContext());
		String currentRtos=rtosActivated?rtosManager.getCurrentRtosOwner(nvic):"?"; //$NON-NLS-1$
		for (NvicVector curVector : vectors) {
			// The name is written before the filter check; a skipped vector's slot is overwritten
			// by the next kept one because cur is not advanced.
			interrupts[cur] = curVector.getName();

			if (!showAllInterrupts && !nvic.isInterruptEnabled(interrupts[cur])) {
				continue;
			}

			Object[] elem = new Object[5];
			// Time base vectors get the same prefix used for the hashVectors keys, so lookups by
			// column 0 succeed.
			if (curVector.isTimebaseInterrupt()) {
				elem[0] = timeBaseSource + curVector.getNewComment();
			} else {
				elem[0] = curVector.getNewComment();
			}
			elem[1] = curVector.isEnabled();

			// RTOS-managed vectors show text in place of a number; getValueAt passes strings in
			// columns 2 and 3 through unchanged.
			if (curVector.isManagedByRtos()) {
				elem[2] = "Managed by RTOS";
				nvicRenderer.addToolTip(cur, 2, "Active RTOS: " + currentRtos);
			} else {
				elem[2] = curVector.getInterruptPreemptionPriority();
			}
			if (subprio)
				if (curVector.isManagedByRtos()) {
					elem[3] = "Managed by RTOS";
					nvicRenderer.addToolTip(cur, 3, "Active RTOS: " + currentRtos);
				} else
					elem[3] = curVector.getInterruptSubPriority();

			if (freeRtos)
				elem[osCallsIndex] = curVector.usesOsFunctions();
			else
				elem[osCallsIndex] = null;

			// Selectable rows get tooltips for forced-set, forced-reset or warning conditions;
			// unselectable rows get their diagnostic and grey text.
			selectable[cur] = curVector.isSelectable();
			if (selectable[cur]) {
				nvicRenderer.addToolTip(cur, 0, curVector.getNewName());

				if (curVector.isEnabled()) {
					if (curVector.hasForceSetCondition() && curVector.getForcedSetDiagnostic() != null) {
						if (curVector.isForceSetConditionTrue()) {
							nvicRenderer.addToolTip(cur, 0,
									curVector.getName() + " " + curVector.getForcedSetDiagnostic());
						}
					}

					if (curVector.hasWarningCondition() && curVector.getWarningDiagnostic() != null) {
						if (curVector.isWarningConditionTrue()) {
							nvicRenderer.addToolTip(cur, 0,
									curVector.getName() + " " + curVector.getWarningDiagnostic());
							nvicRenderer.setFontColor(cur, 0, STGraphicChart.Yellow.getColor());
						}
					}
				} else {
					if (curVector.hasForceResetCondition() && curVector.getForcedResetDiagnostic() != null) {
						if (curVector.isForceResetConditionTrue()) {
							nvicRenderer.addToolTip(cur, 0,
									curVector.getName() + " " + curVector.getForcedResetDiagnostic());
						}
					}

				}
			} else {
				String diagnostic = curVector.getDiagnostic();
				String vectorName = curVector.getName();
				if (diagnostic != null)
					nvicRenderer.addToolTip(cur, 0, vectorName + " " + diagnostic);
				else
					nvicRenderer.addToolTip(cur, 0, vectorName);

				nvicRenderer.setFontColor(cur, 0, STGraphicChart.LightGray.getColor());
			}

			// A row's priorities are editable only when the RTOS does not manage it, its priority
			// is configurable and it is not fixed.
			managed[cur] = !curVector.isManagedByRtos() && curVector.isPriorityConfigurable()
					&& !curVector.hasFixedPriority();
			enableConfigurable[cur] = !curVector.isEnableFixed();

			// Priority text goes grey when priority editing is off, the row is not managed, or the
			// row is not selectable.
			if (disablePrio || (!managed[cur]) || !selectable[cur]) {

				nvicRenderer.setFontColor(cur, 2, STGraphicChart.LightGray.getColor());
				if (subprio)
					nvicRenderer.setFontColor(cur, 3, STGraphicChart.LightGray.getColor());
			}

			newElems.add(elem);
			newElemsFinder.put(interrupts[cur], cur);
			cur++;
		}
		// End marker after the last displayed row.
		interrupts[cur] = null;

		elems = newElems;
		elemsFinder = newElemsFinder;

		// A fresh model is built each time; the old one keeps its listeners, and refresh copies
		// them over.
		NvicTableModel model = new NvicTableModel(elems, title);

		setModel(model);

		final int nbOfCols = model.getColumnCount();
		// Column 1 keeps the renderer that getCellRenderer chooses per cell, so every other column
		// gets the shared nvicRenderer.
		for (int i = 0; i < nbOfCols; i++) {
			if (i != 1) {
				TableColumn col = getColumnModel().getColumn(i);
				col.setCellRenderer(nvicRenderer);
			}
		}
		getTableHeader().setReorderingAllowed(false);

		// The priority group is updated before the PreemptionPriority and SubPriority limits are
		// read.
		nvic.updatePriorityGroup();

		RefParameter preemptRefparam = nvic.getParameter("PreemptionPriority");
		
		int maxPreempt = (int) preemptRefparam.getMax();
		int maxSubPrio = (int) nvic.getParameter("SubPriority").getMax();

		// Looks up each row's vector through its column 0 label, which matches the hashVectors
		// keys built in the three-argument buildTable.
		for (int i = 0; i < model.getRowCount(); i++) {
			String name = (String) model.getValueAt(i, 0);
			NvicVector vector = getNvicVector(name);
			
			int minPreempt = (int) vector.getParameterMin(preemptRefparam);			

			if (vector.isTimebaseInterrupt()) {
				model.setCellReadOnly(i, 1);
			}

			// Read-only rules are checked in order, so the first match decides. An EXTI interrupt
			// that is not selectable is also forced off, in the model and in the NVIC service.
			if (vector.isManagedByRtos() || !vector.isSelectable() || vector.hasFixedPriority()) {
				// Do not allow user to change enable state or priorities if managed by RTOS,
				// not selectable or with a fixed priority
				model.setCellReadOnly(i, 1);
				model.setCellReadOnly(i, 2);
				if (subprio) {
					model.setCellReadOnly(i, 3);
				}
			} else if (vector.isSystemHandler()) {
				// System handlers are read-only
				model.setCellReadOnly(i, 1);
			} else if (vector.isForced()) {
				model.setCellReadOnly(i, 1);
			} else if (vector.isExtiInterrupt() && !vector.isExtiInterruptSelectable()) {
				model.setCellReadOnly(i, 1);
				model.setValueAt(false, i, 1);
				nvic.setInterruptParameters(vector.getName(), false, vector.isEnabledByUser(),
						vector.getInterruptPreemptionPriority(), vector.getInterruptSubPriority(),
						vector.isPreemptionPriorityModifiedByUser(), vector.usesOsFunctions(), vector.isForced(),
						vector.isHalHandlerNeeded());
			}

			if (freeRtos && vector.isUsesOsFunctionsFixed()) {
				model.setCellReadOnly(i, osCallsIndex);
			}

			// Column 1 comes back as Boolean through getValueAt, which turns the string "true"
			// into true.
			final boolean enabled = (Boolean) getValueAt(i, 1);
			if (enabled) {
				// With FreeRTOS, enabled rows get range checks: the preemption priority against
				// this vector's minimum and the parameter maximum, and the sub priority against 0
				// and its maximum.
				if (freeRtos) {
					// Highlight priority values outside the range allowed with FreeRTOS
					checkValue(i, 2, minPreempt, maxPreempt);
					if (subprio) {
						checkValue(i, 3, maxSubPrio);
					}
				}
			}

			editor.setEditorAt(i, 2, new SelectComboBox());
			if (subprio) {
				editor.setEditorAt(i, 3, new SelectComboBox());
			}
		}

		getColumnModel().getColumn(2).setCellEditor(editor);
		if (subprio) {
			getColumnModel().getColumn(3).setCellEditor(editor);
		}

		// The NvicCellListener is added after the initial setValueAt calls, so those calls do not
		// reach cellChanged.
		model.fireTableDataChanged();
		model.addNvicCellListener(this);

		// Size columns to fit data
		pack();

		// The priority-modified warning is shown once: the service flag is cleared as soon as the
		// dialog is raised.
		if (nvic.supportFreeRtosSpecific() && nvic.isNVICPreemptionPriorityModified(vectors)
				&& nvic.preemptionPriorityModified) {
			nvic.preemptionPriorityModified = false;
			JOptionPane.showMessageDialog(this, nvic.getPreemptionPriorityModifiedMessage(),
					"NVIC configuration warning", JOptionPane.WARNING_MESSAGE);
		}
		if (freeRtos && nvic.isNVICPreemptionPriorityError(vectors)) {
			// The priority error dialog appears only when the minimum has gone up since the last
			// check; the current minimum is then remembered. For example, a minimum going from 5
			// to 6 warns once, and a later build at 6 stays quiet.
			if (nvic.preemptionPriorityMin > nvic.lastPreemptionPriorityMin) {
				JOptionPane.showMessageDialog(table, nvic.getCheckPreemptionPriorityMessage(),
						"NVIC configuration warning", JOptionPane.WARNING_MESSAGE);
			}
			nvic.lastPreemptionPriorityMin = nvic.preemptionPriorityMin;
		}

		this.model = model;

		return model;
	}

	private void saveVectors() {
		saveVectors(nvic.getHwSortedVectors(instanceName));
	}

	/**
	 * Deep copies through clone, so later edits to the live vectors do not change the snapshot.
	 */
	private void saveVectors(final List<NvicVector> vectors) {
		usbInterruptsRemapped = nvic.isUsbInterruptsRemapped();
		savedVectors = new ArrayList<NvicVector>();
		for (NvicVector vector : vectors) {
			savedVectors.add(vector.clone());
		}
	}

	private void resetSavedVectors() {
		usbInterruptsRemapped = false;
		savedVectors = null;
	}

	private static String timeBaseSource = "Time base: "; //$NON-NLS-1$

	/**
	 * Gathers the vectors only when sortedVectors is null, which refresh forces; later calls reuse
	 * the lists and only choose the sorted or hardware order.
	 */
	public NvicTableModel buildTable(boolean showAllInterrupts, boolean sorted, boolean showOnlyEnabledIps) {

		showall = showAllInterrupts;

		if (sortedVectors == null) {
			final List<NvicVector> vectors = nvic.getHwSortedVectors(instanceName);

			sortedVectors = new ArrayList<NvicVector>();
			unsortedVectors = new ArrayList<NvicVector>();
			hashVectors = new HashMap<String, NvicVector>();

			// Only the first snapshot is kept until ok clears it or apply replaces it, so cancel
			// returns to the state before the dialog's edits.
			if (bSaveVectors) {
				if (savedVectors == null) {
					saveVectors(vectors);
				}
			}

			for (NvicVector curVector : vectors) {
				sortedVectors.add(curVector);
				unsortedVectors.add(curVector);
				if (curVector.isTimebaseInterrupt()) {
					hashVectors.put(timeBaseSource + curVector.getNewComment(), curVector);
				} else {
					hashVectors.put(curVector.getNewComment(), curVector);
				}
			}
		}

		ArrayList<NvicVector> uiVectors = null;

		if (sorted) {
			Collections.sort(sortedVectors);
			uiVectors = sortedVectors;
		} else
			uiVectors = unsortedVectors;

		return buildTable(showAllInterrupts, showOnlyEnabledIps, uiVectors);
	}



	/**
	 * Fits each column to its content, then lets stored preference widths override the fitted
	 * ones.
	 */
	public void pack() {
		final int nbOfCols = getColumnCount();
		for (int i = 0; i < nbOfCols; i++) {
			packColumn(i, 0);
		}
		this.restoreColumnWidth();

		doLayout();
	}

	public void setColumnEditable(int column) {
		((NvicTableModel) getModel()).setColumnEditable(column);
	}

	public void resetColumnEditable(int column) {
		((NvicTableModel) getModel()).resetColumnEditable(column);
	}

	/**
	 * Marks the cell editable in the editor as well, so the given component is used.
	 */
	public void setEditorAt(int row, int column, JComponent comp) {
		editor.setEditorAt(row, column, comp);
		editor.setEditable(row, column, true);
	}

	public SelectComboBox getEditorAt(int row, int column) {
		return editor.getCombo(row, column);
	}

	/**
	 * Width is the largest preferred width of the header and of every cell, plus twice the margin.
	 * The maximum is 8 times that for column 0 and 4 times for the others; a 50 pixel column 0 may
	 * grow to 400.
	 */
	private void packColumn(int vColIndex, int margin) {
		TableColumnModel colModel = getColumnModel();
		TableColumn col = colModel.getColumn(vColIndex);
		int width = 0;

		// Get width of column header
		TableCellRenderer renderer = col.getHeaderRenderer();

		if (renderer == null) {
			renderer = getTableHeader().getDefaultRenderer();
		}

		Component comp = renderer.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, 0, 0);

		width = comp.getPreferredSize().width;

		// Get maximum width of column data
		int nbOfRows = getRowCount();
		for (int r = 0; r < nbOfRows; r++) {
			// Goes through the overridden getCellRenderer, so Boolean cells are measured with the
			// same renderer used to draw them.
			renderer = getCellRenderer(r, vColIndex);
			comp = renderer.getTableCellRendererComponent(this, getValueAt(r, vColIndex), false, false, r, vColIndex);
			width = Math.max(width, comp.getPreferredSize().width);
		}

		// Add margin
		width += 2 * margin;

		// Set the width
		col.setPreferredWidth(width);
		col.setWidth(width);
		col.setResizable(true);
		if (vColIndex == 0) {
			col.setMaxWidth(width * 8);
		} else {
			col.setMaxWidth(width * 4);
		}
	}

	public String[] getInterrupts() {
		return interrupts;
	}

	/**
	 * The selected row index goes straight into interrupts, which is filled in row order.
	 */
	public String getSelectedInterrupt() {
		int selected = getSelectedRow();
		if (selected >= 0) {
			return interrupts[selected];
		} else {
			return null;
		}
	}

	public String[] getSelectedInterrupts() {
		int[] selected = getSelectedRows();
		if (selected.length > 0) {
			String[] ret = new String[selected.length];
			for (int i = 0; i < selected.length; i++) {
				ret[i] = interrupts[selected[i]];
			}
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * Clears the selection, then adds every row whose name matches an entry; unknown names are
	 * ignored.
	 */
	public void selectInterrupts(String[] toBeSelected) {
		ListSelectionModel model = getSelectionModel();
		model.clearSelection();

		for (String str : toBeSelected) {
			for (int i = 0; i < getRowCount(); i++) {
				if (interrupts[i].equals(str)) {
					model.addSelectionInterval(i, i);
				}
			}
		}
	}

	/**
	 * Scrolls to and selects only the first row with that name.
	 */
	public void scrollToInterrupt(String interrupt) {
		if (interrupt != null) {
			for (int i = 0; i < getRowCount(); i++) {
				if (interrupts[i].equals(interrupt)) {
					scrollRectToVisible(new Rectangle(getCellRect(i, 0, true)));
					setRowSelectionInterval(i, i);
					break;
				}
			}
		}
	}

	public void addToolTip(int row, int column, String tooltip) {
		if (nvicRenderer != null) {
			nvicRenderer.addToolTip(row, column, tooltip);
		}
	}

	public void removeToolTip(int row, int column) {
		if (nvicRenderer != null) {
			nvicRenderer.removeToolTip(row, column);
		}
	}

	public void setFontColor(int row, int column, Color color) {
		if (nvicRenderer != null) {
			nvicRenderer.setFontColor(row, column, color);
		}
	}

	/**
	 * Editable rows get their normal colour back. Other rows keep grey in the priority and OS
	 * columns (column > 1), and columns 0 and 1 are left unchanged.
	 */
	public void resetFontColor(int row, int column) {
		if (nvicRenderer != null) {
			if (!disablePrio && managed[row] && selectable[row]) {
				nvicRenderer.resetFontColor(row, column);
			} else if (column > 1) {
				nvicRenderer.setFontColor(row, column, STGraphicChart.LightGray.getColor());
			}
		}
	}

	/**
	 * Priority values are checked before anything is stored; an out-of-range value shows a dialog
	 * and returns without changing the model or the vector.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (value != null) {
			NvicVector cur = hashVectors.get(getValueAt(row, 0));
			if (column == 2) {
				RefParameter refparam = nvic.getParameter("PreemptionPriority");
				if (refparam != null) {
					// The preemption minimum depends on whether this vector uses OS functions. An
					// unparseable string leaves ivalue at -1, which fails a minimum of 0 or more.
					int min = (int) Math.round(nvic.getPreemptionPriorityMin(refparam, cur.usesOsFunctions()));
					int max = (int) Math.round(refparam.getMax());
					int ivalue = -1;
					if (value instanceof Integer) {
						ivalue = (Integer) value;

					} else if (value instanceof String) {
						try {
							ivalue = Integer.parseInt((String) value);
						} catch (Exception e) {
						}
					}
					if (ivalue < min || ivalue > max) {
						String badValueMessage = "Preemption Priority can't be changed";
						// With min 5 and max 15, an entry of 3 shows "Preemption Priority should
						// be between 5 and 15"; when min equals max, the value cannot be changed
						// at all.
						if (max != min)
							badValueMessage = "Preemption Priority should be between " + min + " and " + max;
						JOptionPane.showMessageDialog(table, badValueMessage, "NVIC configuration warning",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
			} else if (column == 3 && subprio) {
				RefParameter refparam = nvic.getParameter("SubPriority");
				if (refparam != null) {
					int min = (int) Math.round(refparam.getMin());
					int max = (int) Math.round(refparam.getMax());
					int ivalue = -1;
					if (value instanceof Integer) {
						ivalue = (Integer) value;

					} else if (value instanceof String) {
						try {
							ivalue = Integer.parseInt((String) value);
						} catch (Exception e) {
						}
					}
					if (ivalue < min || ivalue > max) {
						String badValueMessage = "Sub Priority can't be changed";
						if (max != min)
							badValueMessage = "Sub Priority should be between " + min + " and " + max;
						JOptionPane.showMessageDialog(table, badValueMessage, "NVIC configuration warning",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
			}
			// Model first, then the vector, using the plain setters, where cellChanged uses the
			// FromUi variants.
			getModel().setValueAt(value, row, column);
			if (cur != null) {
				switch (column) {

				case 1:
					boolean booleanValue = Boolean.parseBoolean(value.toString());
					cur.setInterruptEnabledFromUi(booleanValue, instanceName, false);
					cur.setEnabledByUser(booleanValue);
					break;
				case 2:
					cur.setInterruptPreemptionPriority(getInt(value));
					cur.setPreemptionPriorityModifiedByUser(true);
					break;
				case 3:
					if (subprio) {
						cur.setInterruptSubPriority(getInt(value));
						break;
					}
					// Without sub priority column 3 holds the OS functions flag
				case 4:
					cur.setUseOsFunctions((Boolean) value);
					break;
				default:
					break;

				}

				// Clears the instance IP's parameter cache so values derived from these vectors
				// are recomputed.
				if (instanceName != null) {
					IP ip = nvic.getMcu().getIP(instanceName);
					if (ip != null) {
						ip.clearRefParameterCache();
					}
				}
			}
		}
	}

	/**
	 * The String branch is not guarded, so a non-numeric string throws; any non-Integer object
	 * gives -1.
	 */
	private int getInt(Object value) {
		if (value instanceof String)
			return Integer.parseInt((String) value);
		else
			try {
				return (Integer) value;
			} catch (Exception e) {
				return -1;
			}
	}

	/**
	 * Reuses the vector lists built earlier and the last show-all choice; it needs a prior
	 * buildTable, because sortedVectors must not be null.
	 */
	public NvicTableModel sort(boolean sorted, boolean showOnlyEnabledIps) {
		ArrayList<NvicVector> uiVectors = null;

		if (sorted) {
			Collections.sort(sortedVectors);
			uiVectors = sortedVectors;
		} else {
			uiVectors = unsortedVectors;
		}

		return buildTable(showall, showOnlyEnabledIps, uiVectors);
	}

	/**
	 * Normalises model values by column: "true" strings become Boolean in the enable and OS
	 * columns; priority columns pass strings such as "Managed by RTOS" through and turn other
	 * values into Integer, or 0 if parsing fails.
	 */
	@Override
	public Object getValueAt(int row, int col) {

		Object ret = getModel().getValueAt(row, col);

		switch (col) {
		case 1:
			if (ret instanceof String) {
				return ret.equals("true");
			} else {
				return ret;
			}
		case 2:
			if (ret == null) {
				return null;
			} else if (ret instanceof String) {
				return ret;
			} else {
				try {
					return Integer.parseInt(ret.toString());
				} catch (Exception e) {
					return 0;
				}
			}

		// Without sub priority, column 3 falls through to the OS-functions handling in case 4.
		case 3:
			if (subprio) {
				if (ret == null) {
					return null;
				} else if (ret instanceof String) {
					return ret;
				} else {
					try {
						return Integer.parseInt(ret.toString());
					} catch (Exception e) {
						return 0;
					}
				}
			}

		case 4:
			if (ret instanceof String) {
				return ret.equals("true");
			} else {
				return ret;
			}

		case 0:
			return ret;
		default:
			return null;
		}
	}

	/**
	 * Called by the model after an edit; pushes the new cell value into the matching vector. Any
	 * exception is swallowed, including one from the property change fired at the end.
	 */
	@Override
	public void cellChanged(int row, int col) {
		try {
			NvicVector cur = hashVectors.get(getValueAt(row, 0));
			if (cur != null) {
				final Object value = getValueAt(row, col);
				int ivalue = -1;
				if (value != null) {
				switch (col) {
				case 1:
					// Changing the enable flag clears the parser cache and rebuilds the table,
					// because it can change which rows exist and which cells are read-only.
					cur.setInterruptEnabledFromUi((Boolean) value, instanceName, true);
					cur.setEnabledByUser((Boolean) value);
					nvic.parser.clearCache();
					// The rebuild goes onto the event queue, so it runs after this notification
					// returns. The old selection is restored only if the row count did not change,
					// since the indices would otherwise point at other vectors.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// Rebuild the table and restore the previous selection
							final int[] selected = getSelectedRows();
							final int rowCount = getRowCount();

							dynamicUpdate();

							if (getRowCount() == rowCount && selected.length != 0) {
								setRowSelectionInterval(selected[0], selected[0]);
								for (int i = 1; i < selected.length; i++) {
									addRowSelectionInterval(selected[i], selected[i]);
								}
							}
						}
					});
					break;
				case 2:

					if (value instanceof Integer) {
						ivalue = (Integer) value;

					} else if (value instanceof String) {
						try {
							ivalue = Integer.parseInt((String) value);
						} catch (Exception e) {
						}
					}
					cur.setInterruptPreemptionPriorityFromUi(ivalue);
					cur.setPreemptionPriorityModifiedByUser(true);
					break;
				case 3:
					if (subprio) {
						if (value instanceof Integer) {
							ivalue = (Integer) value;

						} else if (value instanceof String) {
							try {
								ivalue = Integer.parseInt((String) value);
							} catch (Exception e) {
							}
						}
						cur.setInterruptSubPriorityFromUi(ivalue);
						break;
					}

				case 4:
					cur.setUseOsFunctionsFromUi((Boolean) value);
					break;
				default:
					break;
				}
				}
			}
			// Lets property listeners know that a cell changed; the old and new values carry no
			// meaning.
			this.firePropertyChange("NvicTableCellChanged", "dont care", "never mind");
		} catch (Exception e) {
		}
	}

	/**
	 * Keys are the NVIC name, the lower-cased instance if any, then "table.column" and the column
	 * index; for instance USART1, column 2 is "<name>.usart1.table.column2".
	 */
	public void saveColumnWidth(String instance) {
		final ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
		TableColumnModel colModel = getColumnModel();
		String str = "";
		if (instance != null) {
			str = instance.toLowerCase() + ".";
		}
		String strToWrite = nvic.getName() + "." + str + "table.column";
		final int nbOfCols = getColumnCount();
		for (int i = 0; i < nbOfCols; i++) {
			TableColumn col = colModel.getColumn(i);
			prefs.writeString(strToWrite + i, "" + col.getPreferredWidth());
		}
	}

	/**
	 * Keeps the preferred widths in memory instead of in preferences; restoreColumnWidths reads
	 * them back by index and expects at least as many entries as columns.
	 */
	protected List<Integer> saveColumnWidths() {
		List<Integer> columnWidths = new ArrayList<>();
		TableColumnModel colModel = getColumnModel();
		final int nbOfCols = getColumnCount();
		for (int i = 0; i < nbOfCols; i++) {
			TableColumn col = colModel.getColumn(i);
			columnWidths.add(col.getPreferredWidth());
		}
		return columnWidths;
	}

	/**
	 * Reads the same keys saveColumnWidth writes; a missing or non-numeric entry leaves that
	 * column's fitted width.
	 */
	private void restoreColumnWidth() {
		final ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
		TableColumnModel colModel = getColumnModel();
		String str = "";
		if (instanceName != null) {
			str = instanceName.toLowerCase() + ".";
		}
		String strToRead = nvic.getName() + "." + str + "table.column";
		final int nbOfCols = getColumnCount();
		for (int i = 0; i < nbOfCols; i++) {
			TableColumn col = colModel.getColumn(i);
			final String val = prefs.readString(strToRead + i, null);
			if (val != null) {
				try {
					col.setPreferredWidth(Integer.parseInt(val));
					col.setWidth(Integer.parseInt(val));
				} catch (Exception e) {
				}
			}
		}
	}

	protected void restoreColumnWidths(List<Integer> columnWidths) {
		TableColumnModel colModel = getColumnModel();
		final int nbOfCols = getColumnCount();
		for (int i = 0; i < nbOfCols; i++) {
			TableColumn col = colModel.getColumn(i);
			int width = columnWidths.get(i);
			col.setPreferredWidth(width);
			col.setWidth(width);
		}
	}

	/**
	 * The range is taken to start at 0. A value over max turns fuchsia with a hint: max 1 gives
	 * "Value must be 0 or 1", max 7 gives "between 0 and 7". A value in range gets its normal
	 * colour and no tooltip; non-integer cells are left alone.
	 */
	private void checkValue(int row, int col, int max) {
		Object object = getValueAt(row, col);
		if (object instanceof Integer) {
			int value = (Integer) object;
			if (value > max) {
				setFontColor(row, col, STGraphicChart.Fuchsia.getColor());
				switch (max) {
				case 0:
					addToolTip(row, col, "Value must be 0");
					break;
				case 1:
					addToolTip(row, col, "Value must be 0 or 1");
					break;
				default:
					addToolTip(row, col, "Value must be between 0 and " + max);
				}
			} else {
				resetFontColor(row, col);
				removeToolTip(row, col);
			}
		}
	}

	/**
	 * The hint depends on max - min: 0 names the single value, 1 names both values, and anything
	 * else gives the range. A value below min also gets the service's constraint message; min 5
	 * and max 15 with value 3 reads "Value must be between 5 and 15. " followed by that message.
	 */
	private void checkValue(int row, int col, int min, int max) {
		Object object = getValueAt(row, col);
		if (object instanceof Integer) {
			int value = (Integer) object;
			if (value < min || value > max) {
				String badMinMessage = "";
				if(value < min) {
					badMinMessage = ". " + nvic.getPreemptionPriorityConstraintMessage();
				}
				setFontColor(row, col, STGraphicChart.Fuchsia.getColor());
				switch (max - min) {
				case 0:
					addToolTip(row, col, "Value must be " + min + badMinMessage);
					break;
				case 1:
					addToolTip(row, col, "Value must be " + min + " or " + max + badMinMessage);
					break;
				default:
					addToolTip(row, col, "Value must be between " + min + " and " + max + badMinMessage);
				}
			}
		} else if (object == null) {
			resetFontColor(row, col);
			removeToolTip(row, col);
		}
	}

	/**
	 * Clearing sortedVectors makes buildTable gather the vectors from the service again. Without a
	 * panel, every interrupt is shown in hardware order.
	 */
	public void refresh() {
		sortedVectors = null;
		final NvicTableModel oldModel = model;
		if (panel != null)
			buildTable(!panel.showEnabledInterrupts(), panel.sortInterrupts(), true);
		else
			buildTable(true, false, true);

		// The new model already has this table as listener, so only other listeners are copied
		// from the old model.
		if (oldModel != null) {
			for (NvicCellListener listener : oldModel.getListeners())
				if (!(listener instanceof NvicTable))
					model.addNvicCellListener(listener);
		}

		// A pending service warning is shown once and then cleared.
		String warning = nvic.getWarning();
		if (!warning.isEmpty()) {
			nvic.resetWarning();
			JOptionPane.showMessageDialog(this, warning, "NVIC configuration warning",JOptionPane.WARNING_MESSAGE);
		}
	}

	private void dynamicUpdate() {
		refresh();
		setColumnEditable(1);
		pack();
	}

	/**
	 * Same as dynamicUpdate, except priority editing is switched off first, so priority columns
	 * are drawn grey after the rebuild.
	 */
	protected void update() {
		editPrio(false);
		refresh();
		setColumnEditable(1);
		pack();
	}

	public NvicVector getNvicVector(String name) {
		return hashVectors.get(name);
	}

	/**
	 * Boolean cells get a new disabled or enabled checkbox renderer per call, based on whether the
	 * vector fixes that flag. Other values use the column's renderer, and null cells use the
	 * JTable default.
	 */
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		Object value = getValueAt(row, column);
		if (value != null) {
			if (value instanceof Boolean) {
				String name = (String) getValueAt(row, 0);
				NvicVector vector = getNvicVector(name);

				if (column == 1 && vector.isEnableFixed()) {
					return new DisabledCellRenderer();
				} else if (column == osCallsIndex && freeRtos && vector.isUsesOsFunctionsFixed()) {
					return new DisabledCellRenderer();
				} else {
					return new EnabledCellRenderer();
				}
			} else {
				TableColumn col = getColumnModel().getColumn(column);
				return col.getCellRenderer();
			}
		} else {
			return super.getCellRenderer(row, column);
		}
	}

	/**
	 * Draws a fixed Boolean flag with the table's default renderer for its class, greyed out. On
	 * column 1 the tooltip explains a forced set or reset, and for EXTI vectors a note about the
	 * free GPIO pin replaces it.
	 */
	public class DisabledCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			TableCellRenderer renderer = getDefaultRenderer(value.getClass());
			Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			comp.setEnabled(false);

			if (column == 1) {
				NvicVector vector = getNvicVector((String) getValueAt(row, 0));

				final boolean enabled = (Boolean) value;
				String warning = "";

				if (enabled) {
					if (vector.hasForceSetCondition() && vector.isForceSetConditionTrue()) {
						warning = vector.getName() + " " + vector.getForcedSetDiagnostic() + ".";
					}
				} else {
					if (vector.hasForceResetCondition() && vector.isForceResetConditionTrue()) {
						warning = vector.getName() + " " + vector.getForcedResetDiagnostic() + ".";
					}
				}

				if (warning.isEmpty()) {
					((JComponent) comp).setToolTipText(null);
				} else {
					((JComponent) comp).setToolTipText(warning);
				}
				if (vector.isExtiInterrupt()) {
					((JComponent) comp).setToolTipText("The corresponding GPIO pin is left as \"Free\" and not used by any middleware or pack.");
				}
			} else {
				((JComponent) comp).setToolTipText(null);
			}

			return comp;
		}
	}

	/**
	 * Draws an editable Boolean flag. On the FreeRTOS column the tooltip describes the priority
	 * effect of the current choice.
	 */
	public class EnabledCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			TableCellRenderer renderer = getDefaultRenderer(value.getClass());
			Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			comp.setEnabled(true);

			if (column == 1) {
				((JComponent) comp).setToolTipText(null);
			} else if (column == osCallsIndex && freeRtos) {
				final boolean enabled = (Boolean) value;
				String tooltip = "If interrupt handler calls FreeRTOS functions, higher preemption priorities are reserved for FreeRTOS";

				if (enabled) {
					tooltip = "If interrupt handler doesn't call FreeRTOS functions, there is no restriction on preemption priority";
				}

				((JComponent) comp).setToolTipText(tooltip);
			}

			return comp;
		}
	}
}
