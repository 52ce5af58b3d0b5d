/*
 * Builds and drives a Swing panel that edits the interrupt vectors of one NVICService. The panel
 * has a top bar (priority group, sort checkboxes, search field, filter combo), an NvicTable in the
 * middle, and a bottom row of editors that act on every selected row. The constructor reads the
 * service's reference parameters, builds the widgets in initComponents, and restores the sort and
 * filter state. It then builds the table and registers itself as selection listener and cell
 * listener. Selection changes go through valueChanged, which rebuilds the editor combos and shows
 * the values the selected rows share; editor events flow back into the table, but the updating
 * flag blocks them while valueChanged moves the editors itself. apply, ok and cancel commit or
 * roll back through the table and the service, and ok and cancel also release the semaphore that
 * construction registered with the service's parser.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.l2fprod.common.util.TextPrompt;
import com.st.components.swing.SelectComboBox;
import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.NvicVector;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.stobjects.STScrollPane;
import com.st.microxplorer.util.IMXSemaphore;
import com.st.microxplorer.util.LogicalParser;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * @file NvicPanel.java
 * @brief NVIC GUI.
*/
public class NvicPanel extends JPanel implements ListSelectionListener, NvicCellListener, IMXSemaphore {
    /**
     * Shared logger; the constructor logs here any exception thrown by initComponents instead of
     * propagating it.
     */
    static final Logger log = LogManager.getLogger(NvicPanel.class.getName());

    // Nvic model
    private NVICService nvic;

    // Core IP reference parameter
    private RefParameter coreName = null;

    // Priority Group IP reference parameter
    private RefParameter priorityGroup = null;
    /**
     * Group value recorded at construction, refresh and apply; cancel writes it back to the
     * service, undoing combo changes made since then.
     */
    private String priorityGroupValue = null;

    // Nvic table
    protected NvicTable nvicTableInterrupts;
    // Nvic table Model
    private NvicTableModel nvicTableModel;

    // The tabbed panel container to synchronize with
    private NvicTabbedPanel nvicTabbedPanel;

    // Parent window used for dialogs
    private Window parentComponent;

    // Check subprio visibility
    private boolean subPriorityVisible = true;

    // Preemption priority reference parameter
    private String preemptionPriority;
    // Sub priority reference parameter
    private String subPriority;

    private Nvic plugin;

    /**
     * Set only as the constructor's last step; the two sort-checkbox handlers ignore events until
     * then.
     */
    private boolean initdone = false;
    /**
     * Main panel modified flag taken at construction and at each apply; cancel clears the main
     * panel's modified state only when this was false.
     */
    private boolean isProjectInitiallyModified;
    /**
     * Name under which this panel is registered with the service's parser; non-null while
     * registered, which is what getValue reports.
     */
    private String semaphoreName = null;

    /**
     * A 10-pixel design gap scaled by STGuiConst; used for the BorderLayout gaps and, halved, for
     * the GridBag insets.
     */
    private final int hGap = STGuiConst.resizeInt(10.0); // In pixels
    private final int vGap = STGuiConst.resizeInt(10.0); // In pixels

    /**
     * True when FreeRTOS specific settings are used
     */
    private boolean freeRtos = false;

    /**
     * True when in LPBAM configuration mode
     */
    private boolean isInLpbamConf = false;

    private JButton jButtonApply;
    private JButton jButtonCancel;
    private JButton jButtonOk;
    private JButton jButtonSearchDown;
    private JButton jButtonSearchUp;
    /**
     * Bottom editors: each shows the value common to the selected rows and writes a change to the
     * selected rows it may edit.
     */
    private JCheckBox jCheckBoxEditEnable;
    /**
     * Created in initComponents only when freeRtos is true; otherwise it stays null.
     */
    private JCheckBox jCheckBoxEditOsCall;
    /**
     * Item indexes 0, 1 and 2 mean available, enabled and all interrupts, as used by the show and
     * setShow helpers at the end of the class.
     */
    private JComboBox jComboBoxFilter;
    private JCheckBox jCheckBoxForceDMAIRQ;
    /**
     * These two are laid out and wired only when isTZEN holds and the service is in the secure
     * context but not fully secure; a service value of 1 shows as checked.
     */
    private JCheckBox jCheckBoxBFHFNMINS;
    private JCheckBox jCheckBoxPRIS;
    private JCheckBox jCheckBoxSortByPriority;
    private JCheckBox jCheckBoxSortByName;
    private JComboBox jComboBoxEditPreemption;
    private JComboBox jComboBoxEditSubPrio;
    private JComboBox<String> jComboBoxPriorityGroup;
    private JLabel jLabelPriorityGroupVal;
    /**
     * Still null here because jComboBoxPriorityGroup is created later; initComponents sets it to
     * the label in LPBAM configuration mode and to the combo otherwise, and that component is the
     * one laid out and hidden.
     */
    private JComponent jComponentPriorityGroupVal = jComboBoxPriorityGroup;
    private JLabel jLabelReferToNVICSecure;
    private JLabel jLabelSearch;
    private JLabel jLabelPreemptionPriority;
    private JLabel jLabelPriorityGroup;
    private JLabel jLabelSubPriority;
    private JLabel jLabelFilter;
    private JPanel jPanelBottom;
    private JPanel jPanelSearch;
    private JPanel jPanelTop;
    /**
     * Wraps the whole content (top bar, table and bottom editors), so the panel scrolls as one
     * piece.
     */
    private STScrollPane jScrollPane;
    private JPanel jMainPanel;
    private JPanel jPanelTable;
    private JTable jTableInterrupts;
    private JTextField jTextFieldSearch;

    /**
     * Read when the field initializers run, before the constructor body; the BFHFNMINS handler
     * uses it to choose which secure-context services to update.
     */
    private String mcuCore = MxSystem.getMxMcu().getCore();
    /**
     * True only when the MCU both offers and enables the feature; together with the service's
     * context it decides whether the third top row exists.
     */
    private boolean isTZEN = MxSystem.getMxMcu().getTrustZoneAvailable()
            && MxSystem.getMxMcu().getTrustZoneEnable();

    /** Flag to indicate if panel should read from tool preference or not (toggle)*/
    protected static boolean needReadFromToolPref = true;

    // Set while the editors are being refreshed from the selection, to ignore their own events
    private AtomicBoolean updating = new AtomicBoolean(false);

    /** Filter items */
    private static final String[] interruptFiltersItems = { "available interrupts", "enabled interrupts", "all interrupts" };

    /* Creates new form NvicPanel */
    public NvicPanel(NvicTabbedPanel nvicTabbedPanel, Window parentComponent, NVICService nvic) {
        // Order matters: freeRtos and isInLpbamConf must be known before initComponents, which
        // uses them to create the OS-call checkbox and to pick the priority-group label or combo.
        // The semaphore is registered before anything else.
        this.nvicTabbedPanel = nvicTabbedPanel;
        this.parentComponent = parentComponent;
        this.nvic = nvic;
        // Both conditions are needed: an RTOS in use and service support for the freeRtos-specific
        // settings.
        freeRtos = nvic.isRtosUsed() && nvic.supportFreeRtosSpecific();
        if (MxSystem.getMxMcu().getLPBAMAvailable()) {
            isInLpbamConf = MxSystem.getMxMcu().getLPBAMService().isLPBAMConfMode();
        }
        setNvicTabSemaphore(); // semaphore associated to all the NvicPanel actions and related update

        // Iterate parameter to retrieve some info
        for (RefParameter refparam: nvic.getAllRefParameters()) {
            // Only the first in-use parameter named CoreName is kept; later ones with the same
            // name are ignored.
            if (refparam.isInUse(null)) {
                switch (refparam.getName()) {
                    case "CoreName":
                        if (coreName == null) {
                            coreName = refparam;
                        }
                        break;
                }
            }
        }

        try {
            // A failure while building widgets is only logged; the statements below use the fields
            // initComponents creates.
            initComponents();
        } catch (Exception e) {
            log.error("", e);
        }

        // Horizontal scrollbar as needed
        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // initComponents created the table as an NvicTable, so this cast holds; the rest of the
        // class works through this typed reference.
        nvicTableInterrupts = (NvicTable) jTableInterrupts;

        // Iterate parameters to refresh priorityGroup, preemptionPriority and subPriority comments
        for (RefParameter refparam: nvic.getAllRefParameters()) {
            if (refparam.isInUse(null)) {
                switch (refparam.getName()) {
                    case "PriorityGroup":
                        // The first in-use PriorityGroup wins; its label and value display are
                        // filled only when the parameter is visible.
                        if (priorityGroup == null) {
                            priorityGroup = refparam;

                            if (refparam.isVisible()) {
                                jLabelPriorityGroup.setText(refparam.getComment());
    
                                // Retrieve priority group value
                                priorityGroupValue = nvic.getParameterValue(priorityGroup);
                                // Refresh priority group comment with value
                                String priorityGroupValComment = priorityGroup.getComment(priorityGroupValue);
                                
                                // In LPBAM configuration mode the group is shown as read-only
                                // text. Otherwise the combo lists each possible value's comment in
                                // the parameter's own order, so a combo index maps straight back
                                // to getPossibleValues().
                                if (isInLpbamConf) {
                                    // Use a label
                                    jLabelPriorityGroupVal.setText(": " + priorityGroupValComment);
                                    
                                } else {
                                    // Use a combo
                                    List<RefParameter.ParamValue> values = refparam.getPossibleValues();
                                    String[] prioGroups = new String[values.size()];
                                    for (int i = 0; i < values.size(); i++) {
                                        prioGroups[i] = values.get(i).getComment();
                                    }
                                    // Selecting the current comment just below fires
                                    // jComboBoxPriorityGroupActionPerformed, which writes the same
                                    // value back and refreshes the table; nvicTableInterrupts is
                                    // already assigned at this point.
                                    jComboBoxPriorityGroup.setModel(new javax.swing.DefaultComboBoxModel<>(prioGroups));
                                    jComboBoxPriorityGroup.setName("ComboBoxPriorityGroup");
                                    // select previous installed value
                                    jComboBoxPriorityGroup.setSelectedItem(priorityGroupValComment);
                                }
                            }
                        }
                        break;
                    case "PreemptionPriority":
                        // Only the names are kept for preemption and sub priority; updateCombo
                        // looks the parameter up again through getParameter on each call.
                        preemptionPriority = refparam.getName();
                        break;
                    case "SubPriority":
                        subPriority = refparam.getName();
                        // initComponents has already laid out the sub priority editor, because
                        // subPriorityVisible was still true then; when the parameter is hidden,
                        // the constructor hides that editor further down.
                        if (!refparam.isVisible()) {
                            subPriorityVisible = false;
                        }
                        break;
                }
            }
        }
        // Also covers an MCU without any in-use PriorityGroup parameter.
        if ((priorityGroup == null) || (!priorityGroup.isVisible())) {
            // Hide priority group part
            jComponentPriorityGroupVal.setVisible(false);
            jLabelPriorityGroup.setVisible(false);
        }
        /// --- Prepare comboBox: Interrupts Filter
        jComboBoxFilter.setModel(new javax.swing.DefaultComboBoxModel(interruptFiltersItems));
        jComboBoxFilter.setName("ComboBoxInterruptsFilter");
        // Must run before buildTable, since it sets the filter and sort checkboxes that
        // showEnabledInterrupts and sortInterrupts read on the next statement.
        restoreCheckboxes();


        // Builds the table rows from the filter and sort state just restored, and keeps the
        // returned model so this panel can listen to it.
        nvicTableModel = nvicTableInterrupts.buildTable(!showEnabledInterrupts(), sortInterrupts(),
                true);
        // Columns 1 to 3 are enabled, preemption and sub priority; valueChanged turns them off
        // again for multi-row selections.
        nvicTableInterrupts.setColumnEditable(1);
        nvicTableInterrupts.setColumnEditable(2);
        nvicTableInterrupts.setColumnEditable(3);

        ListSelectionModel model = nvicTableInterrupts.getSelectionModel();
        // Multiple intervals let the bottom editors give one value to any set of rows; each
        // selection change arrives in valueChanged.
        model.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        model.addListSelectionListener(this);

        // No row is selected yet, so the combos get the full range from 0 up to each parameter's
        // max.
        if (subPriorityVisible) {
            updateCombo(jComboBoxEditSubPrio, subPriority);
        }
        updateCombo(jComboBoxEditPreemption, preemptionPriority);

        nvicTableInterrupts.pack();

        // Initially, no selection
        jComboBoxEditPreemption.setSelectedIndex(-1);
        if (subPriorityVisible) {
            jComboBoxEditSubPrio.setSelectedIndex(-1);
        }
        jCheckBoxEditEnable.setSelected(false);

        // Default disable state
        jCheckBoxEditEnable.setEnabled(false);
        // The editors stay disabled until valueChanged sees a selection it can edit.
        jLabelPreemptionPriority.setEnabled(false);
        jLabelSubPriority.setEnabled(false);
        jComboBoxEditPreemption.setEnabled(false);
        if (subPriorityVisible) {
            jComboBoxEditSubPrio.setEnabled(false);
        }

        if (freeRtos) {
            jCheckBoxEditOsCall.setSelected(false);
            jCheckBoxEditOsCall.setEnabled(false);
        }

        // This panel and the tabbed panel both follow cell edits; sort registers them again on the
        // model it gets back.
        nvicTableModel.addNvicCellListener(this);
        nvicTableModel.addNvicCellListener(nvicTabbedPanel);

        if (!subPriorityVisible) {
            jComboBoxEditSubPrio.setVisible(false);
            jLabelSubPriority.setVisible(false);
        }

        // Force same size
        jComboBoxEditSubPrio.setPreferredSize(jComboBoxEditPreemption.getPreferredSize());

        // Baseline for cancel, taken once everything above has run.
        isProjectInitiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified();

        initdone = true;
    }

    /**
     * Places comp in cont with one GridBagConstraints built from the arguments; it throws
     * AWTException without adding anything when cont does not use a GridBagLayout, so each panel's
     * layout is set before components are added to it.
     */
    public static void addComponent(Container cont, Component comp,
            int gridx, int gridy, int gridwidth, int gridheight,
            double weightx, double weighty, int fill, int anchor, Insets insets) throws AWTException {
        LayoutManager lm = cont.getLayout();
        if (!(lm instanceof GridBagLayout)) {
            throw new AWTException("Invalid layout " + lm);
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        gbc.gridwidth = gridwidth;
        gbc.gridheight = gridheight;
        gbc.weightx = weightx;
        gbc.weighty = weighty;
        gbc.fill = fill;
        gbc.anchor = anchor;
        gbc.insets = insets;
        ((GridBagLayout)lm).setConstraints(comp, gbc);
        cont.add(comp);
    }

    /**
     * Creates every widget, lays out the top bar, the table and the bottom editor row inside
     * jMainPanel, and routes each listener to a handler method below. It reads isInLpbamConf and
     * freeRtos, which the constructor sets first; subPriorityVisible still holds its initial true
     * here.
     */
    @SuppressWarnings({ "unchecked","cast" })
    private void initComponents() throws AWTException { // This method is called from within the constructor to
        // initialize the form.

        // --- Build panels ---
        jPanelTop = new JPanel();
        jMainPanel = new JPanel();
        jPanelTable = new JPanel();
        jLabelPriorityGroup = new JLabel();
        jComboBoxPriorityGroup = new JComboBox<>();
        jLabelPriorityGroupVal = new JLabel();
        // Chooses which priority-group widget goes into the top bar; the other one is built but
        // never added.
        jComponentPriorityGroupVal = isInLpbamConf ? jLabelPriorityGroupVal : jComboBoxPriorityGroup;
        jLabelFilter = new JLabel("Show");
        jComboBoxFilter = new JComboBox();
        jCheckBoxForceDMAIRQ = new JCheckBox("Force DMA channels Interrupts");
        jCheckBoxBFHFNMINS = new JCheckBox("NMI and BusFault IRQs target Non-Secure state");
        jCheckBoxPRIS = new JCheckBox("Prioritize Secure exceptions");
        jPanelSearch = new JPanel();
        jButtonSearchUp = new JButton();
        jButtonSearchDown = new JButton();
        jTextFieldSearch = new JTextField();
        jCheckBoxSortByPriority = new JCheckBox();
        jCheckBoxSortByName = new JCheckBox();
        jLabelSearch = new JLabel();
        jScrollPane = new STScrollPane();
        // Built with this panel and the service; the constructor later casts the field back to
        // NvicTable.
        jTableInterrupts = new NvicTable(null, this, nvic);
        jPanelBottom = new JPanel();
        jLabelPreemptionPriority = new JLabel();
        jLabelSubPriority = new JLabel();
        jCheckBoxEditEnable = new JCheckBox();
        jComboBoxEditPreemption = new JComboBox<>();
        jComboBoxEditSubPrio = new JComboBox<>();
        if (freeRtos) {
            jCheckBoxEditOsCall = new JCheckBox();
        }
        setLayout(new java.awt.BorderLayout(hGap, vGap));

        jMainPanel.setLayout(new java.awt.BorderLayout(hGap, vGap));

        jPanelTable.setLayout(new java.awt.BorderLayout(hGap, vGap));

        Insets zero_insets = new Insets(0, 0, 0, 0);
        // Half gaps on every side of each GridBag cell give a full gap between neighbouring cells:
        // at scale 1, 5 + 5 = 10 pixels.
        Insets insets = new Insets(vGap / 2, hGap / 2, vGap / 2, hGap / 2);
        // A left-only inset separates the two arrow buttons from the field and from each other.
        Insets left_insets = new Insets(0, hGap, 0, 0);

        jPanelSearch.setLayout(new GridBagLayout());
        // The field takes all extra width (weightx 1.0) and the arrow buttons keep their size;
        // column 1 stays empty.
        addComponent(jPanelSearch, jTextFieldSearch, 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST, zero_insets);
        addComponent(jPanelSearch, jButtonSearchUp, 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                GridBagConstraints.WEST, left_insets);
        addComponent(jPanelSearch, jButtonSearchDown, 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE,
                GridBagConstraints.WEST, left_insets);
        // Try to get the size fitting design size
        jTextFieldSearch.setPreferredSize(jComboBoxPriorityGroup.getPreferredSize());
        // The buttons are made square at the field's height; a 24-pixel high field gives 24x24
        // buttons.
        int preferredHeight = jTextFieldSearch.getPreferredSize().height;
        jButtonSearchDown.setPreferredSize(new Dimension(preferredHeight, preferredHeight));
        jButtonSearchUp.setPreferredSize(new Dimension(preferredHeight, preferredHeight));

        jPanelTop.setLayout(new java.awt.GridBagLayout());
        // Base heights in design pixels before scaling: 70 fits two rows, and the optional
        // security row raises it to 105.
        int jPanelTopHeight = 70;
        if(isTZEN && nvic.isInSecureContext() && !nvic.isFullSecure()){
            jPanelTopHeight = 105;
            
        }
        jPanelTop.setMinimumSize(new java.awt.Dimension(STGuiConst.resizeInt(630.0), STGuiConst.resizeInt(jPanelTopHeight)));
        jPanelTop.setPreferredSize(new java.awt.Dimension(STGuiConst.resizeInt(630.0), STGuiConst.resizeInt(jPanelTopHeight)));
        // Row 0 holds the priority group and the two sort checkboxes, row 1 the search, filter and
        // Force DMA checkbox, and row 2, only under the security condition, BFHFNMINS and PRIS.
        int row = 0;
        addComponent(jPanelTop, jLabelPriorityGroup, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jComponentPriorityGroupVal, 1, row, 3, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jCheckBoxSortByPriority, 4, row, 2, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jCheckBoxSortByName, 6, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        row++;
        addComponent(jPanelTop, jLabelSearch, 0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jPanelSearch, 1, row, 3, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jLabelFilter, 4, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jComboBoxFilter, 5, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        addComponent(jPanelTop, jCheckBoxForceDMAIRQ, 6, row, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        if(isTZEN && nvic.isInSecureContext() && !nvic.isFullSecure()){
            row++;
            addComponent(jPanelTop, jCheckBoxBFHFNMINS, 0, row, 4, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
            addComponent(jPanelTop, jCheckBoxPRIS, 4, row, 2, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.WEST, insets);
        }

        jPanelBottom.setLayout(new java.awt.GridBagLayout());

        // The fillers at both ends share extra width 1.0 to 0.5, which pushes the editors right of
        // centre: 300 extra pixels go 200 to the left filler and 100 to the right.
        Component row0Filler = Box.createRigidArea(new Dimension(1, 1));
        Component row0Filler2 = Box.createRigidArea(new Dimension(1, 1));
        addComponent(jPanelBottom, row0Filler, 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        addComponent(jPanelBottom, jCheckBoxEditEnable, 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        addComponent(jPanelBottom, jLabelPreemptionPriority, 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        addComponent(jPanelBottom, jComboBoxEditPreemption, 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        // Columns after preemption are numbered as they are added: with sub priority and freeRtos,
        // the sub label gets 4, the sub combo 5, the OS call 6 and the right filler 7; with
        // neither, the filler lands on 4.
        int column = 4;
        if (subPriorityVisible) {
            addComponent(jPanelBottom, jLabelSubPriority, column++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
            addComponent(jPanelBottom, jComboBoxEditSubPrio, column++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        }
        if (freeRtos) {
            addComponent(jPanelBottom, jCheckBoxEditOsCall, column++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
        }
        addComponent(jPanelBottom, row0Filler2, column, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);

        jLabelPriorityGroup.setText("Priority Group");

        // After the new group is applied, a property change tells this panel's listeners that the
        // group changed; the old and new values are fixed strings, not group values.
        jComboBoxPriorityGroup.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jComboBoxPriorityGroupActionPerformed(evt);
                    firePropertyChange("NvicProrityGroupChanged", "dont care", "never mind");
                }
            });

        jComboBoxFilter.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jComboBoxFilterActionPerformed(evt);
                }
            });

        // In LPBAM configuration mode Force DMA is hidden, but it is still wired and set from the
        // service.
        if (isInLpbamConf) {
            jCheckBoxForceDMAIRQ.setVisible(false);
        }
        jCheckBoxForceDMAIRQ.addActionListener(new CBForceDMAIRQActionListener());
        jCheckBoxForceDMAIRQ.setSelected(nvic.getNeedForceDmaVector());

        // Listeners and initial state are set under the same condition that adds these checkboxes
        // to the top bar.
        if(isTZEN && nvic.isInSecureContext() && !nvic.isFullSecure()){
            jCheckBoxBFHFNMINS.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxBFHFNMINSActionPerformed(evt);
                }
            });
            jCheckBoxBFHFNMINS.setSelected(nvic.getBFHFNMINSValue() == 1);

            jCheckBoxPRIS.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxPRISActionPerformed(evt);
                }
            });
            jCheckBoxPRIS.setSelected(nvic.getPRISValue() == 1);
        }

        jButtonSearchUp.setIcon(IconsList.Previous.getIcon(16, 16));
        jButtonSearchUp.setToolTipText("Find previous occurrence in table");
        jButtonSearchUp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jButtonSearchUpActionPerformed(evt);
                }
            });

        jButtonSearchDown.setIcon(IconsList.Next.getIcon(16, 16));
        jButtonSearchDown.setToolTipText("Find next occurrence in table");
        jButtonSearchDown.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jButtonSearchDownActionPerformed(evt);
                }
            });

        jTextFieldSearch.setToolTipText("Search text in interrupt list");
        jTextFieldSearch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jTextFieldSearchActionPerformed(evt);
                }
            });

        // A faded italic hint shown while the field does not have focus; the Ctrl+F key registered
        // below moves focus into the field.
        TextPrompt tp = new TextPrompt("Search (Ctrl+F)", jTextFieldSearch);
        jTextFieldSearch.setMinimumSize(
            new Dimension(jComboBoxPriorityGroup.getPreferredSize().width, jTextFieldSearch.getPreferredSize().height));
        tp.changeAlpha(0.5f);
        tp.setShow(TextPrompt.Show.FOCUS_LOST);
        tp.changeStyle(java.awt.Font.ITALIC);
        Action search = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    jTextFieldSearch.requestFocusInWindow();
                }
            };

        KeyStroke searchKey = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+F work from any component in the window.
        registerKeyboardAction(search, "search", searchKey, WHEN_IN_FOCUSED_WINDOW);

        Mcu mcu = MxSystem.getMxMcu();
        // The label mentions sub priority except on MCUs whose name starts with this prefix.
        if (!mcu.getName().startsWith("STM32MP13")) {
            jCheckBoxSortByPriority.setText("Sort by Premption Priority and Sub Priority");
        } else {
            jCheckBoxSortByPriority.setText("Sort by Premption Priority");
        }
        jCheckBoxSortByPriority.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxSortByPriorityActionPerformed(evt);
                }
            });

        jCheckBoxSortByName.setText("Sort by interrupts names");
        jCheckBoxSortByName.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxSortByNameActionPerformed(evt);
                }
            });

        jLabelSearch.setText("Search");

        jTextFieldSearch.getAccessibleContext().setAccessibleName("");

        jMainPanel.add(jPanelTop, java.awt.BorderLayout.NORTH);

        // Placeholder model with four empty rows and the column headers; the constructor then
        // calls buildTable, and the edit handlers cast the table's model to NvicTableModel.
        jTableInterrupts.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] {
                        { null, null, null, null },
                        { null, null, null, null },
                        { null, null, null, null },
                        { null, null, null, null }
                },
                new String[] { "Interrupt", "Enabled", "Premption Priority", "Sub Priority" }){
                    Class[] types = new Class[] { java.lang.String.class, java.lang.Object.class,
                            java.lang.Object.class, java.lang.Object.class };
                    boolean[] canEdit = new boolean[] { false, true, false, false };
                    
                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return types[columnIndex];
                    }
                    
                    public boolean isCellEditable(int rowIndex, int columnIndex) {
                        return canEdit[columnIndex];
                    }
                });
        
        jTableInterrupts.setMinimumSize(new java.awt.Dimension(300, 64));

        // Preemption and sub priority columns keep a fixed width.
        if (jTableInterrupts.getColumnModel().getColumnCount() > 0) {
            jTableInterrupts.getColumnModel().getColumn(2).setResizable(false);
            jTableInterrupts.getColumnModel().getColumn(3).setResizable(false);
        }

        // The table lies in a plain panel rather than directly in a scroll viewport, so its header
        // is added by hand above it.
        jPanelTable.add(jTableInterrupts.getTableHeader(), BorderLayout.NORTH);

        jPanelTable.add(jTableInterrupts, java.awt.BorderLayout.CENTER);
        jMainPanel.add(jPanelTable, java.awt.BorderLayout.CENTER);

        jLabelPreemptionPriority.setText("Preemption Priority");
        jLabelSubPriority.setText("Sub Priority");

        jCheckBoxEditEnable.setText("Enabled");
        jCheckBoxEditEnable.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxEditEnableActionPerformed(evt);
                }
            });

        // Placeholder items; updateCombo replaces them with the numeric range before the combo is
        // enabled.
        jComboBoxEditPreemption.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxEditPreemption.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jComboBoxEditPreemptionActionPerformed(evt);
                }
            });

        jComboBoxEditSubPrio.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jComboBoxEditSubPrio.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jComboBoxEditSubPrioActionPerformed(evt);
                }
            });

        if (freeRtos) {
            jCheckBoxEditOsCall.setText("Uses FreeRTOS functions");
            jCheckBoxEditOsCall.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jCheckBoxEditOsCallActionPerformed(evt);
                }
            });
        }

        jMainPanel.add(jPanelBottom, java.awt.BorderLayout.SOUTH);

        jScrollPane.setViewportView(jMainPanel);
        // SIMPLE_SCROLL_MODE repaints the whole view on each scroll instead of copying pixels.
        jScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        add(jScrollPane);
    }

    /**
     * Maps the combo index to the possible value at the same index, writes it to the service,
     * refreshes the table and rebuilds both priority combos, whose ranges come from the
     * parameters. Index -1 (no selection) does nothing.
     */
    private void jComboBoxPriorityGroupActionPerformed(ActionEvent evt) {
        if (jComboBoxPriorityGroup.getSelectedIndex() == -1)
            return;

        nvic.setParameterValue(priorityGroup,
                priorityGroup.getPossibleValues()
                        .get(jComboBoxPriorityGroup.getSelectedIndex()).getValue(),
                null);

        nvicTableInterrupts.refresh();
        if (subPriorityVisible) {
            updateCombo(jComboBoxEditSubPrio, subPriority);
        }
        updateCombo(jComboBoxEditPreemption, preemptionPriority);
    }

    /**
     * Passes the filter to the service as two flags (neither set means available interrupts),
     * refreshes the table, makes columns 1 to 3 editable again and rebuilds the priority combos
     * for the new rows.
     */
    private void jComboBoxFilterActionPerformed(ActionEvent evt) {
        nvic.setShowAllInterrupts(showAllInterrupts());
        nvic.setShowEnabledInterrupts(showEnabledInterrupts());
        nvicTableInterrupts.refresh();

        nvicTableInterrupts.setColumnEditable(1);
        nvicTableInterrupts.setColumnEditable(2);
        nvicTableInterrupts.setColumnEditable(3);

        if (subPriorityVisible) {
            updateCombo(jComboBoxEditSubPrio, subPriority);
        }
        updateCombo(jComboBoxEditPreemption, preemptionPriority);
    }

    private void jCheckBoxBFHFNMINSActionPerformed(ActionEvent evt) {
        // Applies the checkbox to each non-secure service of the MCU and to each secure service on
        // this panel's MCU core; the loop variable shadows the nvic field.
        for (NVICService nvic : MxSystem.getMxMcu().getNVICServiceList()) {
            if (nvic.isInNonSecureContext()
                    || (nvic.isInSecureContext() && nvic.getMcu().getCore().equals(mcuCore))) {
                nvic.setBFHFNMINSValue(jCheckBoxBFHFNMINS.isSelected() ? 1 : 0);
            }
        }
        nvicTableInterrupts.refresh();
    }

    private void jCheckBoxPRISActionPerformed(ActionEvent evt) {
        // Unlike BFHFNMINS, PRIS goes only to this panel's service, and the table is not
        // refreshed.
        nvic.setPRISValue(jCheckBoxPRIS.isSelected() ? 1 : 0);
    }

    class CBForceDMAIRQActionListener implements ActionListener {
        /**
         * Stores the Force DMA choice in the service, refreshes the table, then tells the tabbed
         * panel.
         */
        public void actionPerformed(ActionEvent e) {
            nvic.setNeedForceDmaVector(jCheckBoxForceDMAIRQ.isSelected());
            nvicTableInterrupts.refresh();
            nvicTabbedPanel.forceDMAIRQHasBeenChanged();
        }
    }

    /**
     * Writes the chosen value into column 2 of each selected row that is managed and selectable,
     * clears that cell's warning colour, then re-sorts. While updating is set it does nothing, so
     * valueChanged can move the combo without touching the table. An item that does not parse
     * leaves preempPrio at -1: no row changes, but sort still runs.
     */
    private void jComboBoxEditPreemptionActionPerformed(ActionEvent evt) {
        if (!updating.get()) {
            int[] selected = nvicTableInterrupts.getSelectedRows();
            int preempPrio = -1;
            if (jComboBoxEditPreemption.getSelectedIndex() >= 0) {
                try {
                    preempPrio = Integer.parseInt((String) jComboBoxEditPreemption.getSelectedItem());
                } catch (Exception ex) {
                }
                for (int i : selected) {
                    if (preempPrio >= 0 && nvicTableInterrupts.isManaged(i) && nvicTableInterrupts.isSelectable(i)) {
                        nvicTableInterrupts.setValueAt(preempPrio, i, 2);
                        nvicTableInterrupts.resetFontColor(i, 2);
                    }
                }
                sort();
            }
        }
    }

    /**
     * Writes the checkbox state into column 1 of each selected row whose cell is editable. If a
     * single selected row refuses the change, the checkbox goes back to that row's value; with
     * several rows and none accepting, the checkbox keeps its new state.
     */
    private void jCheckBoxEditEnableActionPerformed(ActionEvent evt) {
        if (!updating.get()) {
            boolean updated = false;
            int[] selected = nvicTableInterrupts.getSelectedRows();
            boolean isSelected = jCheckBoxEditEnable.isSelected();
            for (int i : selected) {
                if (((NvicTableModel) nvicTableInterrupts.getModel()).isEditableCell(i, 1)) {
                    nvicTableInterrupts.setValueAt(isSelected, i, 1);
                    updated = true;
                }
            }

            if (!updated && selected.length == 1) {
                // restore selection
                jCheckBoxEditEnable.setSelected((Boolean) nvicTableInterrupts.getValueAt(selected[0], 1));
            }
        }
    }

    /**
     * Same pattern as the enable checkbox, applied to the OS-calls column whose index the table
     * supplies.
     */
    private void jCheckBoxEditOsCallActionPerformed(ActionEvent evt) {
        if (!updating.get()) {
            boolean updated = false;
            int[] selected = nvicTableInterrupts.getSelectedRows();
            boolean isSelected = jCheckBoxEditOsCall.isSelected();
            int columnIndex = nvicTableInterrupts.osCallsIndex;
            for (int i : selected) {
                if (((NvicTableModel) nvicTableInterrupts.getModel()).isEditableCell(i, columnIndex)) {
                    nvicTableInterrupts.setValueAt(isSelected, i, columnIndex);
                    updated = true;
                }
            }

            if (!updated && selected.length == 1) {
                // restore selection
                jCheckBoxEditOsCall.setSelected((Boolean) nvicTableInterrupts.getValueAt(selected[0], columnIndex));
            }
        }
    }

    /**
     * Sub priority counterpart of the preemption handler, writing column 3; the Integer from
     * valueOf is unboxed into the int local.
     */
    private void jComboBoxEditSubPrioActionPerformed(ActionEvent evt) {
        if (!updating.get()) {
            int[] selected = nvicTableInterrupts.getSelectedRows();
            int subPriority = -1;
            if (jComboBoxEditSubPrio.getSelectedIndex() >= 0) {
                try {
                    subPriority = Integer.valueOf((String) jComboBoxEditSubPrio.getSelectedItem());
                } catch (Exception ex) {
                }
                for (int i : selected) {
                    if (subPriority >= 0 && nvicTableInterrupts.isManaged(i) && nvicTableInterrupts.isSelectable(i)) {
                        nvicTableInterrupts.setValueAt(subPriority, i, 3);
                        nvicTableInterrupts.resetFontColor(i, 3);
                    }
                }
                sort();
            }
        }
    }

    /**
     * Re-reads the sort and filter state, then the group value. When the value is non-null,
     * selecting its comment runs the combo handler, which writes the value back and rebuilds the
     * priority combos before the table refresh.
     */
    protected void refresh() {
        // Read the PriorityGroup value
        restoreCheckboxes();
        priorityGroupValue = nvic.getParameterValue(priorityGroup);
        if (priorityGroupValue != null) {
            jComboBoxPriorityGroup.setSelectedItem(priorityGroup.getComment(priorityGroupValue));
        }

        nvicTableInterrupts.refresh();
    }

    /**
     * Makes the current state the new baseline: cancel will restore this group value, and will
     * reset the modified flag only if the project was unmodified at this point. The group value is
     * written back unchanged before the table applies its own edits.
     */
    protected void apply() {
        isProjectInitiallyModified = MicroXplorer.getIMainFrame().getMainPanel().isModified();

        priorityGroupValue = nvic.getParameterValue(priorityGroup);
        nvic.setParameterValue(priorityGroup, priorityGroupValue, null);

        nvicTableInterrupts.apply();
    }

    protected void ok() {
        // The table commits first, then the semaphore is released.
        nvicTableInterrupts.ok();
        removeNvicTabSemaphore();
    }

    /**
     * Rolls back: restores the last recorded group value, lets the table cancel its edits, clears
     * the main panel's modified flag if it was clear at the last baseline, and releases the
     * semaphore.
     */
    protected void cancel() {
        if (priorityGroupValue != null) {
            nvic.setParameterValue(priorityGroup, priorityGroupValue, null);
        }
        nvicTableInterrupts.cancel();
        if (!isProjectInitiallyModified) {
            MicroXplorer.getIMainFrame().getMainPanel().resetModified();
        }
        removeNvicTabSemaphore();
    }

    private void jButtonSearchDownActionPerformed(ActionEvent evt) {
        // Both arrow buttons and Enter in the field go through search; only the up button searches
        // backwards.
        search(true);
    }

    private void jButtonSearchUpActionPerformed(ActionEvent evt) {
        search(false);
    }

    private void jTextFieldSearchActionPerformed(ActionEvent evt) {
        search(true);
    }

    private void jCheckBoxSortByPriorityActionPerformed(ActionEvent evt) {
        // The choice is stored in the service before re-sorting; events that arrive before
        // initdone are ignored.
        if (initdone) {
            nvic.setSortByPriority(jCheckBoxSortByPriority.isSelected());
            sort();
        }
    }

    private void jCheckBoxSortByNameActionPerformed(ActionEvent evt) {
        if (initdone) {
            nvic.setSortByVectorName(jCheckBoxSortByName.isSelected());
            sort();
        }
    }

    /**
     * Syncs the bottom editors with the selection. Events flagged as adjusting are skipped, and
     * compareAndSet lets one update run at a time. While the flag is set, the editor handlers
     * ignore the events fired by the setSelectedItem and setSelected calls below.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            if (updating.compareAndSet(false, true)) {
                boolean managed = true;
                boolean enableConfigurable = true;
                boolean selectable = true;

                // update comboboxes
                if (subPriorityVisible) {
                    // The combos are rebuilt first because their ranges depend on the minimums of
                    // the selected rows.
                    updateCombo(jComboBoxEditSubPrio, subPriority);
                }
                updateCombo(jComboBoxEditPreemption, preemptionPriority);

                // retrieve selection
                int[] selected = nvicTableInterrupts.getSelectedRows();
                boolean editEnable = false;
                boolean editOsCall = false;
                int editPreemption = -1;
                int editSubPrio = -1;
                // The first selected row gives the starting values; a priority cell that is not an
                // Integer leaves -1, meaning no common value.
                if (selected.length > 0) {
                    editEnable = (Boolean) nvicTableInterrupts.getValueAt(selected[0], 1);
                    final Object preemption = nvicTableInterrupts.getValueAt(selected[0], 2);
                    if (preemption instanceof Integer){
                        editPreemption = (Integer) preemption;
                    }
                    if (subPriorityVisible) {
                        final Object subPrio = nvicTableInterrupts.getValueAt(selected[0], 3);
                        if (subPrio instanceof Integer){
                            editSubPrio = (Integer) subPrio;
                        }
                    }
                    if (freeRtos){
                        editOsCall = (Boolean) nvicTableInterrupts.getValueAt(selected[0], nvicTableInterrupts.osCallsIndex);
                    }
                }

                // With one row, in-cell combos are installed and columns 1 to 4 are editable; with
                // several rows, in-cell editing is switched off, so changes go through the bottom
                // editors.
                if (selected.length == 1) {
                    setEditor(selected[0], editPreemption, editSubPrio);
                    nvicTableInterrupts.setColumnEditable(1);
                    nvicTableInterrupts.setColumnEditable(2);
                    nvicTableInterrupts.setColumnEditable(3);
                    nvicTableInterrupts.setColumnEditable(4);
                } else {
                    nvicTableInterrupts.resetColumnEditable(1);
                    nvicTableInterrupts.resetColumnEditable(2);
                    nvicTableInterrupts.resetColumnEditable(3);
                    nvicTableInterrupts.resetColumnEditable(4);
                }

                // find common value if multiple selection
                for (int i = 1; i < selected.length; i++) {
                    // The enabled and OS calls columns hold Boolean values; a priority cell without
                    // a number ("Managed by RTOS", or text a cell combo wrote) clears the common value.
                    if (editEnable != (boolean) nvicTableInterrupts.getValueAt(selected[i], 1)) {
                        // Mixed enabled states show as unchecked.
                        editEnable = false;
                    }
                    final Object preemption = nvicTableInterrupts.getValueAt(selected[i], 2);
                    // Example: preemption 2, 2, 3, 2 over four rows stays 2 after the second row
                    // and drops to -1 at the third; the fourth cannot restore it, because the
                    // comparison is now against -1.
                    if (!(preemption instanceof Integer) || editPreemption != (Integer) preemption) {
                        editPreemption = -1;
                    }
                    if (subPriorityVisible) {
                        final Object subPrio = nvicTableInterrupts.getValueAt(selected[i], 3);
                        if (!(subPrio instanceof Integer) || editSubPrio != (Integer) subPrio) {
                            editSubPrio = -1;
                        }
                    }
                    if (freeRtos && editOsCall != (boolean) nvicTableInterrupts.getValueAt(selected[i], nvicTableInterrupts.osCallsIndex)) {
                        editOsCall = false;
                    }
                }

                // update editors according to selection
                if (editPreemption >= 0) {
                    // Items are strings, so the common value is selected as text; null empties the
                    // combo.
                    jComboBoxEditPreemption.setSelectedItem(String.valueOf(editPreemption));
                } else {
                    jComboBoxEditPreemption.setSelectedItem(null);
                }
                if (subPriorityVisible) {
                    if (editSubPrio >= 0) {
                        jComboBoxEditSubPrio.setSelectedItem(String.valueOf(editSubPrio));
                    } else {
                        jComboBoxEditSubPrio.setSelectedItem(null);
                    }
                }
                jCheckBoxEditEnable.setSelected(editEnable);
                if (freeRtos) {
                    jCheckBoxEditOsCall.setSelected(editOsCall);
                }

                // update editors enable state according to common state
                for (int i = 0; managed && i < selected.length; i++) {
                    managed = nvicTableInterrupts.isManaged(selected[i]);
                    enableConfigurable = enableConfigurable && nvicTableInterrupts.isEnableConfigurable(selected[i]);
                }

                for (int i = 0; selectable && i < selected.length; i++) {
                    selectable = nvicTableInterrupts.isSelectable(selected[i]);
                }

                if (selected.length > 0) {
                    // If any selected row cannot be edited, the priority columns are also locked
                    // inside the table.
                    if (!managed || !selectable) {
                        nvicTableInterrupts.resetColumnEditable(2);
                        nvicTableInterrupts.resetColumnEditable(3);
                    }
                    jCheckBoxEditEnable.setEnabled(managed && selectable && enableConfigurable);
                    jComboBoxEditPreemption.setEnabled(managed && selectable);
                    jLabelPreemptionPriority.setEnabled(managed && selectable);
                    if (subPriorityVisible) {
                        jComboBoxEditSubPrio.setEnabled(managed && selectable);
                        jLabelSubPriority.setEnabled(managed && selectable);
                    }
                    if (freeRtos) {
                        jCheckBoxEditOsCall.setEnabled(managed && selectable);
                    }
                } else {
                    jCheckBoxEditEnable.setEnabled(false);
                    jComboBoxEditPreemption.setEnabled(false);
                    jLabelPreemptionPriority.setEnabled(false);
                    if (subPriorityVisible) {
                        jComboBoxEditSubPrio.setEnabled(false);
                        jLabelSubPriority.setEnabled(false);
                    }
                    if (freeRtos) {
                        jCheckBoxEditOsCall.setEnabled(false);
                    }
                }
                // Cleared only after all editors are set, so none of their handlers has written
                // anything back.
                updating.set(false);
            }
        }

    }

    /**
     * Gives the single selected row its own in-cell combos for columns 2 and 3, reusing any
     * already installed. A choice in either one is forwarded to the matching bottom combo, whose
     * handler writes the selected rows and re-sorts, so in-cell and bottom edits take the same
     * path.
     */
    private void setEditor(int row, int prio, int subprio) {
        SelectComboBox prioCombo = nvicTableInterrupts.getEditorAt(row, 2);
        if (prioCombo == null) {
            prioCombo = new SelectComboBox();
            nvicTableInterrupts.setEditorAt(row, 2, prioCombo);
        }
        // Refilled on each selection, so the range follows this row's minimum.
        updateCombo(prioCombo, preemptionPriority);
        // The editor combo holds String items, so the value is selected as text.
        prioCombo.setSelectedItem(String.valueOf(prio));
        prioCombo.setListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jComboBoxEditPreemption.setSelectedItem(((JComboBox) e.getSource()).getSelectedItem());
            }
        });

        if (subPriorityVisible) {
            SelectComboBox subprioCombo = nvicTableInterrupts.getEditorAt(row, 3);
            if (subprioCombo == null) {
                subprioCombo = new SelectComboBox();
                nvicTableInterrupts.setEditorAt(row, 3, subprioCombo);
            }
            updateCombo(subprioCombo, subPriority);
            subprioCombo.setSelectedItem(String.valueOf(subprio));
            subprioCombo.setListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    jComboBoxEditSubPrio.setSelectedItem(((JComboBox) e.getSource()).getSelectedItem());
                }
            });
        }
    }

    /**
     * Finds an in-use reference parameter by name. A null name returns null, so updateCombo does
     * nothing when the preemption or sub priority name has not been found yet.
     */
    private RefParameter getParameter(String param) {
        if (param == null) {
            return null;
        }
        for (RefParameter refparam : nvic.getAllRefParameters()) {
            if (refparam.getName().equals(param) && refparam.isInUse(null)) {
                return refparam;
            }
        }
        return null;
    }

    /**
     * Fills combo with the integers from min to max of the named parameter and leaves it
     * unselected. It then rechecks each table row in that parameter's column, colouring
     * out-of-range values and adding a tooltip with the allowed range.
     */
    private void updateCombo(JComboBox combo, String param) {
        RefParameter refparam = getParameter(param);
        if (refparam != null) {
            int max = (int) Math.round(refparam.getMax());
            int min = 0;

            // single selection: the min comes from the vector itself;
            // otherwise: the highest min over the selected rows
            int[] selectedRows = nvicTableInterrupts.getSelectedRows();

            // Example: selected rows with minimums 0, 2 and 1 give min 2, so with max 15 the combo
            // offers "2" to "15", 14 items. With no selection the loop runs zero times and min
            // stays 0.
            if (selectedRows.length == 1) {
                String name = (String) nvicTableInterrupts.getValueAt(selectedRows[0], 0);
                NvicVector vector = nvicTableInterrupts.getNvicVector(name);
                min = (int) Math.round(vector.getParameterMin(refparam));
            } else {
                for (int i = 0; i < selectedRows.length; i++) {
                    String name = (String) nvicTableInterrupts.getValueAt(selectedRows[i], 0);
                    NvicVector vector = nvicTableInterrupts.getNvicVector(name);
                    int rowMin = (int) Math.round(vector.getParameterMin(refparam));
                    if (rowMin > min) {
                        min = rowMin;
                    }
                }
            }
            String[] values = new String[(max - min) + 1];
            for (int i = 0; i < (max - min) + 1; i++) {
                values[i] = Integer.toString(min + i);
            }
            combo.setModel(new javax.swing.DefaultComboBoxModel(values));
            // The combo is left blank; callers select the common value afterwards.
            combo.setSelectedIndex(-1);
            int col;
            // The column follows from which name was passed: the preemption name gives column 2,
            // any other name column 3.
            if (param.equals(preemptionPriority)) {
                col = 2;
            } else {
                col = 3;
            }
            // update tooltip and font color in respect to the values of the table
            for (int i = 0; i < nvicTableInterrupts.getRowCount(); i++) {
                Object object = nvicTableInterrupts.getValueAt(i, col);
                if (object != null) {
                    String name = (String) nvicTableInterrupts.getValueAt(i, 0);
                    NvicVector vector = nvicTableInterrupts.getNvicVector(name);
                    // For rows managed by the RTOS only the warning colour is cleared; their
                    // tooltip stays as it is.
                    if (!vector.isManagedByRtos()) {
                        int value = -1;
                        // Cells hold either an Integer or text; text that is not a number leaves
                        // -1, which is below any non-negative minimum and so gets flagged.
                        if (object instanceof Integer) {
                            value = (int) object;
                        } else if (object instanceof String) {
                            try {
                                value = Integer.parseInt((String) object);
                            } catch (Exception ex) {
                            }
                        }
                        // Each row is checked against its own minimum, not the combo's
                        // selection-wide minimum; vectors that are disabled or not
                        // priority-configurable are never flagged.
                        min = (int) Math.round(vector.getParameterMin(refparam));
                        if (vector.isEnabled() && vector.isPriorityConfigurable()) {
                            
                            if (value < min || value > max) {
                                String badMinMessage = "";
                                // The service's constraint message is appended only when the value
                                // is below the minimum.
                                if(value < min){
                                    badMinMessage = ". " + nvic.getPreemptionPriorityConstraintMessage();
                                }
                                nvicTableInterrupts.setFontColor(i, col, STGraphicChart.Fuchsia.getColor());
                                // Wording depends on the range width: min 3 and max 3 gives "Value
                                // must be 3", min 0 and max 1 gives "Value must be 0 or 1", and
                                // min 0 and max 15 gives "Value must be between 0 and 15".
                                switch (max - min) {
                                    case 0:
                                        nvicTableInterrupts.addToolTip(i, col, "Value must be " + min + badMinMessage);
                                        break;
                                    case 1:
                                        nvicTableInterrupts.addToolTip(i, col, "Value must be " + min + " or " + max + badMinMessage);
                                        break;
                                    default:
                                        nvicTableInterrupts.addToolTip(i, col, "Value must be between " + min + " and " + max + badMinMessage);
                                        break;
                                }
                            } else {
                                nvicTableInterrupts.resetFontColor(i, col);
                                nvicTableInterrupts.removeToolTip(i, col);
                            }
                        } else {
                            nvicTableInterrupts.resetFontColor(i, col);
                            nvicTableInterrupts.removeToolTip(i, col);
                        }
                    } else {
                        nvicTableInterrupts.resetFontColor(i, col);
                    }
                }
            }
        }
    }

    /**
     * Cell listener called after a table edit. It copies the value of the first selected row,
     * which may differ from the edited row, into the matching bottom editor, then fires a property
     * change; a null value fires nothing.
     */
    @Override
    public void cellChanged(int row, int col) {
        // Row selected and updated
        int[] selected = nvicTableInterrupts.getSelectedRows();
        // Reads the first selected row only; with no row selected there are no editors to follow.
        if (selected.length == 0) {
            return;
        }
        Object value = nvicTableInterrupts.getValueAt(selected[0], col);
        if (value != null) {
            switch (col) {
                case 1:
                    jCheckBoxEditEnable.setSelected((boolean) value);
                    break;
                case 2:
                    // Priority values are shown as text in the combo.
                    jComboBoxEditPreemption.setSelectedItem(String.valueOf(value));
                    break;
                case 3:
                    if (subPriorityVisible) {
                        jComboBoxEditSubPrio.setSelectedItem(String.valueOf(value));
                        break;
                    }
                    // without sub priority column, this column holds the OS calls flag
                case 4:
                    // Column widths are saved before the table refresh and restored after it, and
                    // the earlier selection is rebuilt row by row.
                    List<Integer> columnWidths = nvicTableInterrupts.saveColumnWidths();
                    jCheckBoxEditOsCall.setSelected((boolean) value);
                    nvicTableInterrupts.refresh();
                    nvicTableInterrupts.restoreColumnWidths(columnWidths);
                    nvicTableInterrupts.setRowSelectionInterval(selected[0], selected[0]);
                    for (int i = 1; i < selected.length; i++) {
                        nvicTableInterrupts.addRowSelectionInterval(selected[i], selected[i]);
                    }
                    break;
            }
            // Old and new values are fixed strings; listeners only learn that a cell changed.
            firePropertyChange("NvicCellChanged", "dont care", "never mind");
        }
    }

    /**
     * Case-insensitive substring search on column 0. It starts next to the selection and wraps
     * around, so each row is tried once and the current row last. With 5 rows and row 3 selected,
     * down tries 4, 0, 1, 2, 3 and up tries 2, 1, 0, 4, 3. With no selection, down starts at row 0
     * and up at the last row. An empty search text shows an error dialog instead.
     */
    private void search(boolean down) {
        String searchStr = jTextFieldSearch.getText().toLowerCase();
        if (searchStr.isEmpty()) {
            JOptionPane.showMessageDialog(parentComponent, "Please enter a search string", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        int selected = jTableInterrupts.getSelectedRow();
        TableModel model = jTableInterrupts.getModel();
        int rowCount = model.getRowCount();
        for (int i = 1; i <= rowCount; i++) {
            int row;
            if (down) {
                row = selected + i;
            } else {
                if (selected == -1) {
                    selected = 0;
                }
                row = selected - i;
            }
            if (row < 0) {
                row = rowCount + row;
            }
            if (row >= rowCount) {
                row -= rowCount;
            }

            // The first match becomes the only selected row, which runs valueChanged; if nothing
            // matches, the selection stays as it was and no message appears.
            if (model.getValueAt(row, 0).toString().toLowerCase().contains(searchStr)) {
                jTableInterrupts.setRowSelectionInterval(row, row);
                // make sure the new selected row is visible
                jTableInterrupts.scrollRectToVisible(new Rectangle(jTableInterrupts.getCellRect(row, 0, true)));
                return;
            }
        }

        // No matches found
    }

    /**
     * Reads the tool preferences only while the static flag is true, and the first call clears it;
     * later calls take the sort and filter state from the service. Keys are the service name plus
     * a suffix, so a service named N uses N.sortedByPriorities, and missing keys default to false
     * or 0.
     */
    private void restoreCheckboxes() {
        if (needReadFromToolPref) {
            ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
            String nvicName = nvic.getName();

            jCheckBoxSortByPriority.setSelected(
                    Boolean.parseBoolean(prefs.readString(nvicName + ".sortedByPriorities", "false")));
            // The service gets the restored sort flags and ranks, so its sorting matches the
            // checkboxes.
            nvic.setSortByPriority(jCheckBoxSortByPriority.isSelected());
            nvic.restoreRankSortByPriority(
                    Integer.parseInt(prefs.readString(nvicName + ".rankOfSortByPriorities", "0")));
            jCheckBoxSortByName
                    .setSelected(Boolean.parseBoolean(prefs.readString(nvicName + ".sortedByNames", "false")));
            nvic.setSortByVectorName(jCheckBoxSortByName.isSelected());
            nvic.restoreRankSortByName(Integer.parseInt(prefs.readString(nvicName + ".rankOfSortByNames", "0")));

            int filterIdx = Integer.parseInt(prefs.readString(nvicName + ".filterIndex", "0"));
            // Setting the index runs jComboBoxFilterActionPerformed, which passes the filter on to
            // the service.
            jComboBoxFilter.setSelectedIndex(filterIdx);
            needReadFromToolPref = false;
        } else {
            jCheckBoxSortByPriority.setSelected(nvic.isSortByPriority());
            jCheckBoxSortByName.setSelected(nvic.isSortByVectorName());
            // The all flag wins over the enabled flag; with neither set, available interrupts are
            // shown.
            if (nvic.showAllInterrupts()) {
                setShowAllInterrupts();
            } else if (nvic.showEnabledInterrupts()) {
                setShowEnabledInterrupts();
            } else {
                setShowAvailableInterrupts();
            }
        }
    }

    /** 
     * Save panel's checkboxes to the tool preference
     */
    protected void saveCheckboxes(){
        // Writes, as strings, the same keys restoreCheckboxes reads; the filter is saved as the
        // combo's current index.
        ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
        String nvicName = nvic.getName();

        prefs.writeString(nvicName + ".sortedByPriorities", "" + jCheckBoxSortByPriority.isSelected());
        prefs.writeString(nvicName + ".rankOfSortByPriorities", "" + nvic.getRankSortByPriority());
        prefs.writeString(nvicName + ".sortedByNames", "" + jCheckBoxSortByName.isSelected());
        prefs.writeString(nvicName + ".rankOfSortByNames", "" + nvic.getRankSortByName());     
        prefs.writeString(nvicName + ".filterIndex", "" + jComboBoxFilter.getSelectedIndex());
    }

    // Sort the table keeping current selection
    private void sort() {
        // save selection
        String[] selected = nvicTableInterrupts.getSelectedInterrupts();
        // Selection is saved by interrupt names because sorting changes row order. The table
        // returns the model it now uses, so both cell listeners and the editable columns are set
        // again on that model.
        nvicTableModel = nvicTableInterrupts.sort(jCheckBoxSortByPriority.isSelected() || jCheckBoxSortByName.isSelected(),
                true);
        nvicTableModel.addNvicCellListener(this);
        nvicTableModel.addNvicCellListener(nvicTabbedPanel);
        nvicTableInterrupts.setColumnEditable(1);
        nvicTableInterrupts.setColumnEditable(2);
        nvicTableInterrupts.setColumnEditable(3);

        // restore selection
        if (selected != null) {
            // Scrolls to the first saved interrupt and reselects all of them, which runs
            // valueChanged.
            nvicTableInterrupts.scrollToInterrupt(selected[0]);
            nvicTableInterrupts.selectInterrupts(selected);
        }
    }

    /**
     * Semaphore value given through IMXSemaphore: 1.0 while this panel is registered with the
     * parser, 0.0 otherwise.
     */
    public double getValue() {
        if (semaphoreName != null) {
            return 1.0;
        }
        return 0.0;
    }

    /**
     * Registers under a fixed name, at most once per panel; when the service has no parser nothing
     * is registered and getValue stays 0.0.
     */
    private void setNvicTabSemaphore() {
        LogicalParser conditionParser = nvic.parser;
        if (conditionParser != null && semaphoreName == null) {
            // The NVIC panel
            semaphoreName = "TEMP_NVIC_SEM";
            conditionParser.addSemaphore(semaphoreName, this);
        }
    }

    /**
     * Called from ok and cancel; clearing the name makes getValue return 0.0 and allows a later
     * registration.
     */
    private void removeNvicTabSemaphore() {
        LogicalParser conditionParser = nvic.parser;
        if (conditionParser != null && semaphoreName != null) {
            // The NVIC panel
            conditionParser.removeSemaphore(semaphoreName);
            semaphoreName = null;
        }
    }

    /**
     * True when either sort checkbox is on; the constructor passes this to buildTable.
     */
    protected boolean sortInterrupts() {
        return jCheckBoxSortByPriority.isSelected() || jCheckBoxSortByName.isSelected();
    }

    /**
     * Predicates and setters share the index order of interruptFiltersItems; the setters fire the
     * filter combo's handler just as a user choice would.
     */
    protected boolean showEnabledInterrupts() {
        return jComboBoxFilter.getSelectedIndex() == 1;
    }

    protected boolean showAvailableInterrupts() {
        return jComboBoxFilter.getSelectedIndex() == 0;
    }

    protected boolean showAllInterrupts() {
        return jComboBoxFilter.getSelectedIndex() == 2;
    }

    protected void setShowEnabledInterrupts() {
        jComboBoxFilter.setSelectedIndex(1);
    }

    protected void setShowAvailableInterrupts() {
        jComboBoxFilter.setSelectedIndex(0);
    }

    protected void setShowAllInterrupts() {
        jComboBoxFilter.setSelectedIndex(2);
    }
}
