/*
 * Shows the interrupt-controller settings panel and the code-generation panel as two tabs, with
 * shared Apply and Cancel buttons below them. The constructor builds both panels on the same
 * NVICService and lays out the components before adding the tabs, then wires the buttons and, if
 * this is not the first instance, restores the last selected tab. Button clicks are passed on to
 * every tab, and property-change events recompute the tab icons from the service's error state.
 * onLostFocus stores the selected tab index in tool preferences under a key built from the service
 * name, and restoreSelectedTab reads it back.
 */
package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.ToolPreferences;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Tabbed panel
 * @cond
 */




public class NvicTabbedPanel extends JPanel implements ActionListener, PropertyChangeListener, NvicCellListener {
  /**
   * Used only to report a failure to restore the selected tab.
   */
  static final Logger log = LogManager.getLogger(NvicTabbedPanel.class.getName());

  private Window parent;
  private NvicPanel nvicPanel =null;
  private NvicCodePanel codePanel =null;
  private NVICService nvicService;
  private Nvic nvicPlugin;


  /**
   * Constructor
   * @param parent - parent container
   */
  public NvicTabbedPanel(Nvic plugin, Window parent, NVICService nvic, boolean is1stNvicInstance) {
    this.parent =  parent;
    this.nvicPlugin = plugin;
    this.nvicService = nvic;

    nvicPanel = new NvicPanel(this,parent, nvicService);
    codePanel = new NvicCodePanel(nvicService);

    // Must run before addTab, which uses jTabbedPaneNvic; that field stays null until
    // initComponents creates it.
    initComponents();

    /*
     * STM32MP13 devices name the interrupt controller tab GIC instead of NVIC.
     */
    Mcu mcu = MxSystem.getMxMcu();
    if(!mcu.getName().startsWith("STM32MP13")){
      addTab("NVIC",nvicPanel);
    }else{
      addTab("GIC",nvicPanel);
    }

    // Added second, so this tab is at index 1; saved tab indices depend on this insertion order.
    addTab("Code generation",codePanel);

    // add action listener
    jButtonCancel.addActionListener(this);
    jButtonApply.addActionListener(this);

    // recover previous selected Tab
    if (!is1stNvicInstance) {
      // The first instance keeps the default selection, the first tab added.
      restoreSelectedTab();
    }

  }

  /**
   * Remove the listeners and the tab contents.
   */
  public void cleanUp() {

    // Undoes the registrations made in addTab; the button listeners below were attached in the
    // constructor.
    nvicPanel.removePropertyChangeListener(this);
    codePanel.removePropertyChangeListener(this);

    // remove action listener
    jButtonCancel.removeActionListener(this);
    jButtonApply.removeActionListener(this);

    jTabbedPaneNvic.removeAll();
    this.removeAll();
  }


  /**
   * Insert in tabbed panel.
   * @param   name  the tab name.
   * @param   content   the panel of the content to add.
   */
  public void addTab(String name, JPanel content) {
    // The minimum size only grows: with a current minimum of 300x200 and a content minimum of
    // 250x400 it becomes 300x400.
    updateMinimumSize(content);
    jTabbedPaneNvic.add(name, content);
    // Lets propertyChange receive this panel's events so the icons can be refreshed.
    content.addPropertyChangeListener(this);

    updateTabIcons();
  }

  private void updateTabIcons() {
    // When the plugin's IP is not an NVICService, the tabs get no icons at all.
    if(!(nvicPlugin.getIP() instanceof NVICService)){
      return;
    }

    // The error state is queried once and applied to every NvicPanel tab; the code tab always
    // shows the OK icon.
    boolean isNvicError = nvicService.isNVICError(null);
    int nbOfTabs = jTabbedPaneNvic.getTabCount();
    for (int i=0; i<nbOfTabs; i++) {
      Component panel = jTabbedPaneNvic.getComponentAt(i);
      if (panel instanceof NvicPanel) {
        if(isNvicError){
          jTabbedPaneNvic.setIconAt(i, IconsList.ConfigIssue.getIcon(STGuiConst.resizeInt(16.0)));
        }else{
          jTabbedPaneNvic.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
        }

      } else if (panel instanceof NvicCodePanel) {
        jTabbedPaneNvic.setIconAt(i, IconsList.ConfigOK.getIcon(STGuiConst.resizeInt(16.0)));
      }
    }
  }

  /**
   * Build the tabbed pane and the button panel.
   */
  private void initComponents() {
    // initialize JPanel
    int hGap = 6;
    // The gaps are split across the insets, giving 10 above and below and 3 on each side of every
    // cell.
    int vGap = 20;
    jTabbedPaneNvic = new JTabbedPane();

    jButtonPanel = new JPanel();
    jButtonCancel = new JButton();
    jButtonApply = new JButton();

    setLayout(new BorderLayout());

    add(jTabbedPaneNvic, BorderLayout.CENTER);
    add(jButtonPanel, BorderLayout.SOUTH);

    jButtonCancel.setText("Cancel");

    jButtonApply.setText("Apply");
    // Apply takes Cancel's preferred size so that both buttons have the same size.
    jButtonApply.setPreferredSize(jButtonCancel.getPreferredSize());

    jButtonPanel.setLayout(new GridBagLayout());

    Component filler = Box.createRigidArea(new Dimension(1,1));

    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    // Only the filler in column 0 has weight, so it takes all the extra width and pushes the
    // buttons to the right.
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(vGap/2, hGap/2, vGap/2, hGap/2);
    jButtonPanel.add(filler,constraints);

    constraints.gridx++;
    constraints.weightx = 0;

    jButtonPanel.add(jButtonApply,constraints);

    constraints.gridx++;
    // Spacing between Apply and Cancel; the strut in the last column keeps Cancel away from the
    // right edge.
    jButtonPanel.add(Box.createHorizontalStrut(10),constraints);

    constraints.gridx++;
    jButtonPanel.add(jButtonCancel,constraints);

    constraints.gridx++;
    jButtonPanel.add(Box.createHorizontalStrut(5),constraints);

  }

  /**
   * Set parent.
   * @param   p   parent container.
   */
  public void setParent(Window p){ this.parent = p; }

  /**
   * Jpanel button action.
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Component panel;
    Object source = e.getSource();
    int nbOfTabs = jTabbedPaneNvic.getTabCount();
    for (int i=0; i<nbOfTabs; i++) {
      panel = jTabbedPaneNvic.getComponentAt(i);
      if (panel instanceof NvicPanel) {
        // Each tab is dispatched by its type; an event from any other source does nothing in this
        // loop.
        if (source.equals(jButtonApply)) {
          ((NvicPanel)panel).apply();
        } else if (source.equals(jButtonCancel)) {
          ((NvicPanel)panel).cancel();
        }
      } else if (panel instanceof NvicCodePanel) {
        if (source.equals(jButtonApply)) {
          ((NvicCodePanel)panel).apply();
        } else if (source.equals(jButtonCancel)) {
          ((NvicCodePanel)panel).cancel();
        }

      }
    }
    // After a cancel, both panels are refreshed so they show the reverted values.
    if (e.getSource().equals(jButtonCancel)) {
      nvicPanel.refresh();
      codePanel.refresh();
    }
  }

  /**
   * Set minimum Size.
   * @param content JPanel of the PeripheralScrollPane.
   */
  private void updateMinimumSize(JPanel content) {
    Dimension curDim = getMinimumSize();
    Dimension panelDim = content.getMinimumSize();

    setMinimumSize( new Dimension(
        Math.max(curDim.width,panelDim.width),
        Math.max(curDim.height,panelDim.height)
        ));
  }

  /**
   * cancel ,reset graphics.
   */
  protected void cancel() {
    if (nvicPanel!=null) nvicPanel.cancel();
    if (codePanel!=null) codePanel.cancel();
  }

  /**
   * Save the current selected tab.
   * The value obtained from the getSelectedIndex() is saved.
   * See also comments in restoreSelectedTab().
   */
  private void saveSelectedTab() {
    ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
    // The index is stored as a decimal string; with no tab selected, getSelectedIndex gives -1.
    prefs.writeString("stm_microxplorer." + nvicService.getName() + " TabSelectedIndex", "" + jTabbedPaneNvic.getSelectedIndex());
  }

  /**
   * Retrieve the previous selected tab.
   * A saved index of -1 selects the first tab. See also
   * comments in saveSelectedTab().
   */
  private void restoreSelectedTab() {
    ToolPreferences prefs = ToolPreferences.getPreferencesAccessor();
    try {
      // A missing value reaches parseInt as null and throws NumberFormatException; an index
      // outside the tab range makes setSelectedIndex throw. Both are caught below, and the current
      // selection is kept.
      int tabIndex = Integer.parseInt(prefs.readString("stm_microxplorer." + nvicService.getName() + " TabSelectedIndex", null));
      // A saved -1 is mapped to the first tab, because passing -1 would clear the selection.
      if (tabIndex == -1) {
        jTabbedPaneNvic.setSelectedIndex(0);
      }
      else { jTabbedPaneNvic.setSelectedIndex(tabIndex); }
    } catch (Exception e) {
      log.info("Cannot restore the selected Tab for " + nvicService.getName());
    }
  }

  /**
   * {@inheritDoc}
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {

    String evtName = evt.getPropertyName();
    switch (evtName) {
      // The names are matched exactly as written, so senders must use these exact strings; both
      // events just refresh the icons.
      case "NvicProrityGroupChanged":
      case "NvicCellChanged":
        updateTabIcons();
        break;
      default:
        break;
    }
  }

  @Override
  public void cellChanged(int row, int col) {
    //Is the Row selected? if not do nothing
    int[]selected = nvicPanel.nvicTableInterrupts.getSelectedRows();
    if (selected.length == 0) {
      return;
    }

    Object value = nvicPanel.nvicTableInterrupts.getValueAt(selected[0], col);
    if(value!=null){
      switch (col) {
      // Only column 1 changes refresh the code tab; null values and other columns are ignored.
      case 1:
        // force the code generation tab content refresh
        codePanel.refresh();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Refresh tab.
   */
  public void refresh(){
    nvicPanel.refresh();
    codePanel.refresh();
  }
  /**
   * Everything is ok!
   */
  public void onLostFocus() {
    // Saving the index first lets a later instance restore it through restoreSelectedTab.
    saveSelectedTab();
    nvicPanel.ok();
    codePanel.ok();
  }

  protected void forceDMAIRQHasBeenChanged() {
    // Rebuilds the code tab's selection table without refreshing the settings tab.
    codePanel.buildCodeSelectionTable();
  }

  /**
   * Save the UI settings
   */
  protected void saveUISettings() {
    // Only the settings tab has UI state to save here.
    nvicPanel.saveCheckboxes();
  }

  //variabili e costanti
  private JTabbedPane jTabbedPaneNvic;
  private JPanel jButtonPanel;
  private JButton jButtonCancel;
  private JButton jButtonApply;

}
/** @endcond */
