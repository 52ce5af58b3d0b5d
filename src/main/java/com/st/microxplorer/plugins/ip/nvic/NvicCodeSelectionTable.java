/*
 * Shows one row per enabled NVIC vector, a label column followed by four boolean code-generation
 * columns, and writes each checkbox edit straight onto the live NvicVector objects held by
 * NVICService. The no-argument buildTable() takes a clone snapshot of the enabled vectors if none
 * is held, indexes the live vectors by their displayed label in hashVectors, and then fills the
 * model, sets which cells are read-only and fits the column widths. setValueAt uses that label
 * index to find the vector to update before passing the value to the model. apply() takes a new
 * snapshot, ok() drops it and cancel() writes it back through the service, so cancel() only
 * restores anything once buildTable() or apply() has run. Checkbox headers on the ordering and
 * handler columns pass select-all toggles to the owning panel as property-change events, except
 * while setValueAt is writing to the model.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.EachRowEditor;
import com.st.components.swing.SelectComboBox;
import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NvicCodeSelectionTable extends JTable {

    public NvicCodeSelectionTable(NvicCodePanel codePanel, NVICService nvicService) {
        this.panel = codePanel;
        this.nvic = nvicService;
        this.setName("nviccodeselectiontable");
        setRowHeight(STGuiConst.resizeInt(20.0));

        // Each header gets a listener bound to its own column index, and that index decides which
        // header fires the event; its starting state comes from the service.
        initOrderingCheckboxHeader = new CheckBoxHeader("Select for init sequence ordering",
                new CheckBoxHeaderItemListener(initOrderingColIdx), nvic.getSelectForOrderingState());
        initOrderingCheckboxHeader.setToolTipText("Select/deselect all");
        initOrderingCheckboxHeader.addPropertyChangeListener(orderInitCodeEvent, panel);

        handlerGenerationCheckboxHeader = new CheckBoxHeader("Generate IRQ handler",
                new CheckBoxHeaderItemListener(handlerGenColIdx), nvic.getIrqHandlerGenerationState());
        handlerGenerationCheckboxHeader.setToolTipText("Select/deselect all");
        handlerGenerationCheckboxHeader.addPropertyChangeListener(generateIrqHandlerEvent, panel);
    }

    public void apply() {
        saveVectors();
        saveColumnWidth();
    }

    public void ok() {
        savedVectors = null;
        saveColumnWidth();
    }

    public void cancel() {
        // savedVectors is null after ok() or before any build, and then cancel leaves the vectors
        // unchanged.
        if (savedVectors != null) {
            // cancel modifications
            List<NvicVector> liveVectors = nvic.getEnabledVectors(null);
            for (NvicVector vector : savedVectors) {
                // Pushes the three flags the service accepts back by vector name; each saved
                // vector is matched against every live vector, so the cost grows with the product
                // of both list sizes.
                nvic.setInterruptParameters(vector.getName(), vector.isCodeOutsideMspInit(), vector.isIrqHandlerGenerated(),
                        vector.isHalHandlerNeeded());
                // the service takes no "Generate Enable in Init" flag: it is written back to the vector
                for (NvicVector live : liveVectors) {
                    if (live.getName().equals(vector.getName())) {
                        live.setEnableCodeNeeded(vector.isEnableCodeNeeded());
                    }
                }
            }
        }
    }

    /**
     * interrupts is sized for every vector, but cur advances only for enabled ones, so each
     * disabled name is overwritten by the next vector. Example with A enabled, B disabled, C
     * enabled: A goes to slot 0 and cur becomes 1, B goes to slot 1, C overwrites slot 1 and cur
     * becomes 2, giving [A, C, null], which lines up with the rows.
     */
    public NvicTableModel buildTable(Collection<NvicVector> vectors) {
        ArrayList<Object[]> newElems = new ArrayList<Object[]>();
        Object[] elem;
        interrupts = new String[vectors.size()];
        nvicRenderer = new NvicTableRenderer();
        int cur = 0;
        editor = new EachRowEditor("NVIC Table", this);
        nvic.clearRefParameterCache();
        for (NvicVector curVector : vectors) {
            interrupts[cur] = curVector.getName();
            if (curVector.isEnabled()) {
                elem = new Object[title.length];
                if (curVector.isTimebaseInterrupt()) {
                    // The time-base prefix must match the key form used in hashVectors, or label
                    // lookups for the time-base vector return null.
                    elem[enabledIrqColIdx] = timeBaseSource + curVector.getNewComment();
                } else {
                    elem[enabledIrqColIdx] = curVector.getNewComment();
                }
                elem[initOrderingColIdx] = curVector.isCodeOutsideMspInit();
                elem[enableGenColIdx] = curVector.isEnableCodeNeeded();
                elem[handlerGenColIdx] = curVector.isIrqHandlerGenerated();
                elem[callHALhandlerColIdx] = curVector.isHalHandlerNeeded();
                // The tooltip is keyed by the row about to be added, because cur has not been
                // incremented yet.
                nvicRenderer.addToolTip(cur, enabledIrqColIdx, curVector.getNewName());
                newElems.add(elem);
                cur++;
            }
        }
        elems = newElems;
        NvicTableModel model = new NvicTableModel(elems, title);
        setModel(model);

        // Column 0 keeps the label renderer; every other column is marked editable in the model.
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (i == enabledIrqColIdx) {
                TableColumn col = getColumnModel().getColumn(i);
                col.setCellRenderer(nvicRenderer);
            } else {
                model.setColumnEditable(i);
            }
        }
        this.getTableHeader().setReorderingAllowed(false);

        // initialize the status of "select for init code ordering" and "generate IRQ
        // handler" columns
        for (int i = 0; i < model.getRowCount(); i++) {
            String name = (String) model.getValueAt(i, enabledIrqColIdx);
            NvicVector vector = getNvicVector(name);
            if (vector != null) {
                // System handlers and the time-base interrupt cannot be moved out of MspInit and
                // get no enable call, so both of those cells are locked.
                if (vector.isSystemHandler() || vector.isTimebaseInterrupt()) {
                    model.setCellReadOnly(i, initOrderingColIdx);
                    model.setCellReadOnly(i, enableGenColIdx);
                }
                if (vector.isHandledByRtos()) {
                    model.setCellReadOnly(i, handlerGenColIdx);
                }
                // Call HAL handler is editable only when a HAL handler exists and IRQ handler
                // generation is on; setValueAt keeps this rule when the handler box changes.
                if (!vector.halHandlerExists() || !vector.isIrqHandlerGenerated()) {
                    model.setCellReadOnly(i, callHALhandlerColIdx);
                }
            }
        }
        // Boolean editors are set on columns 1 to 4. Per-cell rendering is still decided by the
        // getCellRenderer override; the column renderer is used only for non-Boolean values.
        for (int i = 1; i < model.getColumnCount(); i++) {
            TableColumn tc = getColumnModel().getColumn(i);
            tc.setCellEditor(getDefaultEditor(Boolean.class));
            tc.setCellRenderer(getDefaultRenderer(Boolean.class));
        }

        // Add header check box in "select for init code ordering" column
        getColumnModel().getColumn(initOrderingColIdx).setHeaderRenderer(initOrderingCheckboxHeader);
        // Header states are reloaded from the service on every rebuild, so they follow the service
        // and not the previous header state.
        initOrderingCheckboxHeader.setSelectionState(nvic.getSelectForOrderingState());

        // Add header check box in "generate IRQ handler" column
        getColumnModel().getColumn(handlerGenColIdx).setHeaderRenderer(handlerGenerationCheckboxHeader);
        handlerGenerationCheckboxHeader.setSelectionState(nvic.getIrqHandlerGenerationState());
        // pack() runs after the data is set, so widths are measured against the real rows.
        model.fireTableDataChanged();
        pack();
        return model;
    }

    /**
     * Stores clones rather than the live vectors, so this snapshot is the restore point for
     * cancel().
     */
    private void saveVectors() {
        List<NvicVector> vectors = nvic.getEnabledVectors(null);
        savedVectors = new ArrayList<>();

        for (NvicVector vector : vectors) {
            savedVectors.add(vector.clone());
        }
    }

    /**
     * A snapshot is taken only when none is held, so rebuilding several times during one session
     * keeps the first state as the cancel target. hashVectors is rebuilt on every call; if two
     * vectors share a label, the later one replaces the earlier one.
     */
    public NvicTableModel buildTable() {

        List<NvicVector> uiVectors = nvic.getEnabledVectors(null);
        panel.enabledIntNum = uiVectors.size();
        hashVectors = new HashMap<String, NvicVector>();

        if (savedVectors == null) {
            savedVectors = new ArrayList<>();
            for (NvicVector curVector : uiVectors) {
                savedVectors.add(curVector.clone());
            }
        }

        for (NvicVector curVector : uiVectors) {
            if (curVector.isTimebaseInterrupt()) {
                hashVectors.put(timeBaseSource + curVector.getNewComment(), curVector);
            } else {
                hashVectors.put(curVector.getNewComment(), curVector);
            }
        }

        return buildTable(uiVectors);
    }

    /**
     * Fits each column to its content with no margin, then lets stored preference widths override
     * the fit, and lays the table out again.
     */
    public void pack() {
        for (int i = 0; i < this.getColumnCount(); i++) {
            packColumn(i, 0);
        }
        restoreColumnWidth();
        doLayout();
    }

    public void setColumnEditable(int column) {
        ((NvicTableModel) this.getModel()).setColumnEditable(column);
    }

    public void resetColumnEditable(int column) {
        ((NvicTableModel) this.getModel()).resetColumnEditable(column);
    }

    /**
     * Installs a per-cell editor component and marks that cell editable in the row editor that
     * buildTable created, so buildTable must have run first.
     */
    public void setEditorAt(int row, int column, JComponent comp) {
        editor.setEditorAt(row, column, comp);
        editor.setEditable(row, column, true);
    }

    public SelectComboBox getEditorAt(int row, int column) {
        return editor.getCombo(row, column);
    }

    /**
     * The width is the larger of the header's preferred width and every cell's preferred width,
     * plus 2 × margin. Cells are measured through the getCellRenderer override, so the enabled and
     * disabled renderers are measured too.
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
        for (int r = 0; r < getRowCount(); r++) {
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

        // Caps how far a column can be widened. Example: a fitted width of 50 gives a maximum of
        // 400 for the label column and 200 for each checkbox column.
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
     * Returns null when no row is selected; the selected row index is used directly as an index
     * into interrupts.
     */
    public String getSelectedInterrupt() {
        int selected = getSelectedRow();

        if (selected >= 0) {
            return interrupts[selected];
        } else {
            return null;
        }
    }

    /**
     * Returns null, not an empty array, when nothing is selected.
     */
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
     * Clears the selection first, then selects every row whose name matches; names with no
     * matching row are ignored.
     */
    public void selectInterrupts(String[] toBeSelected) {
        ListSelectionModel model = this.getSelectionModel();
        model.clearSelection();
        for (String str : toBeSelected) {
            for (int i = 0; i < this.getRowCount(); i++) {
                if (interrupts[i].equals(str)) {
                    model.addSelectionInterval(i, i);
                }
            }
        }
    }

    /**
     * Selects and scrolls to the first row with that name only; a null name or a name with no row
     * does nothing.
     */
    public void scrollToInterrupt(String interrupt) {
        if (interrupt != null) {
            for (int i = 0; i < this.getRowCount(); i++) {
                if (interrupts[i].equals(interrupt)) {
                    scrollRectToVisible(new Rectangle(getCellRect(i, 0, true)));
                    setRowSelectionInterval(i, i);
                    return;
                }
            }
        }
    }

    /**
     * Tooltip and colour calls do nothing until the first buildTable() creates the renderer.
     */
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
     * A null value is ignored completely. Other values are read through toString(), so both
     * Boolean.TRUE and the string "true" count as true. A row whose label has no vector still has
     * the value stored in the model.
     */
    public void setValueAt(Object value, int row, int column) {
        if (value != null) {
            String name = (String) getValueAt(row, enabledIrqColIdx);
            NvicVector vector = hashVectors.get(name);
            boolean booleanValue;
            if (vector != null) {
                booleanValue = Boolean.parseBoolean(value.toString());
                switch (column) {
                case initOrderingColIdx:
                    vector.setCodeOutsideMspInit(booleanValue);
                    // if current vector is moved out of mspinit we set its rank to the max value
                    if (vector.isCodeOutsideMspInit()) {
                        nvic.setRankMax(nvic.getRankMax() + 1);
                        vector.setRank(nvic.getRankMax());
                    }
                    disableColumnUpdate = true;
                    break;
                case enableGenColIdx:
                    vector.setEnableCodeNeeded(booleanValue);
                    break;
                case handlerGenColIdx:
                    vector.setIrqHandlerGenerated(booleanValue);
                    disableColumnUpdate = true;
                    // Repeats the Call HAL handler lock rule from buildTable: turning generation
                    // off locks the cell, and turning it on unlocks it only when a HAL handler
                    // exists.
                    if (!booleanValue) {
                        ((NvicTableModel) this.getModel()).setCellReadOnly(row, callHALhandlerColIdx);
                    } else if (vector.halHandlerExists()) {
                        ((NvicTableModel) this.getModel()).resetCellReadOnly(row, callHALhandlerColIdx);
                    }
                    break;
                case callHALhandlerColIdx:
                    vector.setHalHandlerNeeded(booleanValue);
                    break;
                default:
                    break;
                }
            }
            getModel().setValueAt(value, row, column);
            disableColumnUpdate = false;
        }
    }

    /**
     * Reads the model with the given indexes. Values stored as strings in the boolean columns
     * become Boolean ("true" gives true, any other string gives false), so the renderer choice
     * sees a Boolean. A column outside 0 to 4 gives null.
     */
    public Object getValueAt(int row, int col) {
        Object ret = getModel().getValueAt(row, col);
        switch (col) {
        case enabledIrqColIdx:
            return ret;
        case initOrderingColIdx:
        case enableGenColIdx:
        case handlerGenColIdx:
        case callHALhandlerColIdx:
            if (ret instanceof String) {
                return ret.equals("true");
            } else {
                return ret;
            }
        default:
            return null;
        }
    }

    /**
     * Each column's preferred width is stored as text under the service name plus
     * ".codeselectiontable.column" plus the column index. Example: for a service named N, column 2
     * is stored under N.codeselectiontable.column2.
     */
    public void saveColumnWidth() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        TableColumnModel colModel = getColumnModel();

        String str = nvic.getName() + ".codeselectiontable.column";

        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn col = colModel.getColumn(i);
            prefs.writeString(str + i, "" + col.getPreferredWidth());
        }
    }

    private void restoreColumnWidth() {
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        TableColumnModel colModel = getColumnModel();

        String str = nvic.getName() + ".codeselectiontable.column";

        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn col = colModel.getColumn(i);

            // A missing key keeps the packed width. A value that does not parse is ignored, which
            // also skips setWidth, so the packed width stays.
            String val = prefs.readString(str + i, null);
            if (val != null) {
                try {
                    col.setPreferredWidth(Integer.parseInt(val));
                    col.setWidth(Integer.parseInt(val));
                } catch (Exception e) {
                }
            }
        }
    }

    public NvicVector getNvicVector(String name) {
        return hashVectors.get(name);
    }

    /**
     * Creates a new renderer on each call. Boolean cells that match the read-only rules from
     * buildTable are drawn disabled and other Boolean cells enabled. Other non-null values use the
     * column's renderer, which is the label renderer for column 0. Null values fall back to the
     * JTable default.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        Object value = getValueAt(row, column);

        if (value != null) {
            if (value instanceof Boolean) {
                String name = (String) getValueAt(row, enabledIrqColIdx);
                NvicVector vector = getNvicVector(name);
                if (vector != null && (((column == initOrderingColIdx || column == enableGenColIdx)
                        && (vector.isSystemHandler() || vector.isTimebaseInterrupt()))
                        || (column == handlerGenColIdx && vector.isHandledByRtos())
                        || (column == callHALhandlerColIdx && (!vector.halHandlerExists() || !vector.isIrqHandlerGenerated())))) {
                    return new DisabledCellRenderer();
                } else {
                    return new EnabledCellRenderer();
                }
            } else {

                TableColumn col = this.getColumnModel().getColumn(column);

                return col.getCellRenderer();
            }
        } else
            return super.getCellRenderer(row, column);
    }

    /**
     * Draws the cell with the table's default renderer for the value's class, then adds a tooltip
     * giving the reason and disables the component. The value must not be null; getCellRenderer
     * returns this renderer only for Boolean values.
     */
    public class DisabledCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            TableCellRenderer renderer = getDefaultRenderer(value.getClass());
            Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            switch (column) {
            case initOrderingColIdx:
                ((JComponent) comp).setToolTipText("System interrupt initialization code can't be relocated");
                break;
            case enableGenColIdx:
                ((JComponent) comp).setToolTipText("system interrupts are always enabled. "
                        + "HAL_NVIC_EnableIRQ shouldn\u2019t be called for a system interrupt");
                break;
            case handlerGenColIdx:
                ((JComponent) comp).setToolTipText("IRQ handler is provided by the active RTOS");
                break;
            case callHALhandlerColIdx:
                // Tells the two reasons apart: with handler generation on, the lock means no HAL
                // handler exists; with it off, the lock comes from the unchecked handler box.
                Object generateIRQHandler = getValueAt(row, handlerGenColIdx);
                if (generateIRQHandler instanceof Boolean && ((Boolean) generateIRQHandler).booleanValue()) {
                    ((JComponent) comp).setToolTipText(
                            "No HAL handler to be called");
                } else {
                    ((JComponent) comp).setToolTipText("\"Generate IRQ Handler\" is deselected.");
                }
                break;
            }
            comp.setEnabled(false);
            return comp;
        }
    }

    /**
     * The default renderer reuses one component for all cells, so the tooltip is cleared on other
     * columns and the component re-enabled; otherwise state left by an earlier cell, including a
     * disabled one, would carry over.
     */
    public class EnabledCellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            TableCellRenderer renderer = getDefaultRenderer(value.getClass());
            Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // only display tool tips for "select for init code ordering" column
            if (column == initOrderingColIdx) {
                if ((Boolean) value)
                    ((JComponent) comp)
                            .setToolTipText("Interrupt initialization code is moved after the initialization code of all the peripherals");
                else {
                    ((JComponent) comp).setToolTipText("Interrupt initialization code is located in the HAL peripheral MspInit callback");
                }
            } else {
                ((JComponent) comp).setToolTipText(null);
            }
            comp.setEnabled(true);

            return comp;
        }
    }

    /**
     * Turns a checkbox item event on a header into a property change on that header, with old
     * value !checked and new value checked, for the panel to handle. Events whose source is not a
     * button are ignored.
     */
    class CheckBoxHeaderItemListener implements ItemListener {
        int column = 0;

        public CheckBoxHeaderItemListener(int column) {
            this.column = column;
        }

        public void itemStateChanged(ItemEvent e) {
            Object source = e.getSource();
            if (!(source instanceof AbstractButton)) {
                return;
            }

            boolean checked = e.getStateChange() == ItemEvent.SELECTED;

            switch (column) {
            case initOrderingColIdx:
                if (initOrderingCheckboxHeader != null && !disableColumnUpdate) {
                    initOrderingCheckboxHeader.firePropertyChange(orderInitCodeEvent, !checked, checked);
                }
                break;
            case handlerGenColIdx:
                if (handlerGenerationCheckboxHeader != null && !disableColumnUpdate) {
                    handlerGenerationCheckboxHeader.firePropertyChange(generateIrqHandlerEvent, !checked, checked);
                }
                break;
            default:
                break;
            }
        }
    }

    private NvicCodePanel panel;
    private final NVICService nvic;
    private ArrayList<Object[]> elems = null;
    private String[] interrupts = null;
    /**
     * The order of titles sets the column indexes below. Columns 1 and 3 have empty titles because
     * buildTable gives them CheckBoxHeader renderers.
     */
    private final String[] title = new String[] { "Enabled interrupt table", "", "Generate Enable in Init", "",
            "Call HAL handler" };
    /**
     * The snapshot cancel() restores; null means none is held.
     */
    private ArrayList<NvicVector> savedVectors = null;
    /**
     * Keyed by displayed label, including the time-base prefix, and rebuilt by the no-argument
     * buildTable().
     */
    private HashMap<String, NvicVector> hashVectors = null;
    private NvicTableRenderer nvicRenderer = null;
    private EachRowEditor editor = null;

    private static final String timeBaseSource = "Time base: ";

    /**
     * These indexes must match the title order and the element positions set in buildTable.
     */
    private static final int enabledIrqColIdx = 0;
    private static final int initOrderingColIdx = 1;
    private static final int enableGenColIdx = 2;
    private static final int handlerGenColIdx = 3;
    private static final int callHALhandlerColIdx = 4;

    protected static final String orderInitCodeEvent = "orderInitCode";
    protected static final String generateIrqHandlerEvent = "generateIrqHandler";

    protected CheckBoxHeader initOrderingCheckboxHeader = null;
    protected CheckBoxHeader handlerGenerationCheckboxHeader = null;
    /**
     * True only while setValueAt is writing a cell to the model; the header listener checks it.
     */
    protected boolean disableColumnUpdate = false;

}
