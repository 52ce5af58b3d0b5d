/*
 * Holds an NvicTable for one IP instance in a scroll pane and passes ok, cancel, apply,
 * restoreDefault and update on to it. Once the panel is inside a JTabbedPane, it refreshes the
 * table on each tab change while it is showing. From construction until ok() or cancel(), it is
 * registered as a semaphore in the service's LogicalParser with the value 1. Property changes from
 * the table update the tab icons, and pin-context changes from MxSystem refresh GPIO tables.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.stobjects.STScrollPane;
import com.st.microxplorer.util.IMXSemaphore;
import com.st.microxplorer.util.LogicalParser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class NvicIntPanel extends STScrollPane implements AncestorListener, ChangeListener, PropertyChangeListener, IMXSemaphore {

    static final Logger log = LogManager.getLogger(NvicIntPanel.class.getName());

    /** Table of interrupts */
    NvicTable nvicTableInterrupts;
    NVICService nvic;
    String ipInstance;

    public NvicIntPanel(String inst, NVICService nvicService, boolean saveData) {
        super();
        nvic = nvicService;
        ipInstance = inst;
        nvicTableInterrupts = new NvicTable(inst, null, nvicService);
        nvicTableInterrupts.bSaveVectors = saveData;
        nvicTableInterrupts.editPrio(false);
        nvicTableInterrupts.buildTable(true, false, true);

        // Initialize layout
        // Set column editable
        nvicTableInterrupts.setColumnEditable(1);
        nvicTableInterrupts.pack();
        setViewportView(nvicTableInterrupts);
        // Keeps the inherited width but uses the table's preferred height, so the pane is sized to
        // the rows.
        setPreferredSize(new Dimension(getPreferredSize().width, nvicTableInterrupts.getPreferredSize().height));
        nvicTableInterrupts.setFillsViewportHeight(true);
        nvicTableInterrupts.addPropertyChangeListener(this);
        addAncestorListener(this);
        setIpNvicTabSemaphore();

        // Listens to MxSystem as well as the table; propertyChange handles the events from both
        // sources.
        MxSystem.getMxSystem().addPropertyChangeListener(this);
    }

    public void ok() {
        nvicTableInterrupts.ok();
        removeIpNvicTabSemaphore();
    }

    public void cancel() {
        nvicTableInterrupts.cancel();
        // The table is refreshed after its cancel, so the restored values are shown before the
        // semaphore is removed.
        update();
        removeIpNvicTabSemaphore();
    }

    public void apply() {
        nvicTableInterrupts.apply();
    }

    public void restoreDefault() {
        nvicTableInterrupts.restoreDefault();
    }

    public void update() {
        nvicTableInterrupts.update();
    }

    @Override
    public void ancestorAdded(AncestorEvent event) {
        // Walks up to the nearest JTabbedPane ancestor. When one is found, this ancestor listener
        // is removed so the change listener is added only once; if none is found, the listener
        // stays for the next ancestor event.
        Container c = getParent();
        log.info("NVIC parent = " + c);
        while (c != null && (c instanceof JTabbedPane) == false) {
            c = c.getParent();
        }
        if (c instanceof JTabbedPane) {
            this.removeAncestorListener(this);
            ((JTabbedPane) c).addChangeListener(this);
            update();
        }
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {

    }

    @Override
    public void ancestorMoved(AncestorEvent event) {

    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Refreshes only when this panel is visible, so switching between other tabs does not
        // rebuild the table.
        if (isShowing()) {
            update();
        }
    }

    @Override
    public String getName() {
        return (ipInstance.toUpperCase() + "_NVIC_TAB");
    }

    /**
     * 1 while the semaphore is registered, 0 after OK or Cancel removes it.
     */
    @Override
    public double getValue() {
        if (semaphoreName != null)
            return 1;
        else
            return 0;
    }

    private void setIpNvicTabSemaphore() {
        LogicalParser conditionParser = nvic.parser;

        // Registers only once. With no parser, no semaphore is added and getValue returns 0.
        if (conditionParser != null && semaphoreName == null) {
            // Example: an instance named usart1 gives TEMP_USART1_NVIC_SEM.
            semaphoreName = "TEMP_" + ipInstance.toUpperCase() + "_NVIC_SEM";
            conditionParser.addSemaphore(semaphoreName, this);
        }
    }

    private void removeIpNvicTabSemaphore() {
        LogicalParser conditionParser = nvic.parser;

        if (conditionParser != null && semaphoreName != null) {
            conditionParser.removeSemaphore(semaphoreName);
            semaphoreName = null;
        }
    }

    private void updateTabIcon() {
        Container parent = this.getParent();
        // Requires a JTabbedPane ancestor; the loop keeps climbing until it reaches one.
        while (!(parent instanceof JTabbedPane))
            parent = parent.getParent();

        JTabbedPane jTabbedPaneIp = (JTabbedPane) parent;
        boolean isNvicError = nvic.isNVICError(null);
        // The icon is set on every tab holding a MultiNvicIntPanel, not on this panel's own tab,
        // based on the service's error state.
        for (int i = 0; i < jTabbedPaneIp.getTabCount(); i++) {
            Component panel = jTabbedPaneIp.getComponentAt(i);

            if (panel instanceof MultiNvicIntPanel) {
                if (isNvicError) {
                    jTabbedPaneIp.setIconAt(i, IconsList.ConfigIssue.getIcon(STGuiConst.resizeInt(16.0)));
                } else {
                    jTabbedPaneIp.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
                }
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String evtName = evt.getPropertyName();

        switch (evtName) {
        case "NvicTableCellChanged":
            updateTabIcon();
            break;
        case "EventMcuChangePinContext":
            // Pin-context changes refresh the table only for the GPIO instance.
            if (ipInstance.equals("GPIO"))
                update();
            break;
        default:
            break;
        }
    }

    private String semaphoreName = null;

}
