package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.GPIOService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mcu.rtos.RtosManager;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ipmanager.pluginmanagement.IPUIPlugin;
import com.st.microxplorer.util.CommonComponent;
import com.st.microxplorer.util.CommonComponentProvider;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NVIC plug-in. Provides the NVIC screen and the NVIC common component
 * displayed for each IP.
 */
public class Nvic extends IPUIPlugin implements PropertyChangeListener, 
		CommonComponentProvider, ActionDoneListener {

	final static Logger log = LogManager.getLogger(Nvic.class.getName());

	/**
	 * associates a component swing with its state
	 */
	private HashMap<IP, MultiNvicIntPanel> panels;

	/**
	 * keep the tab instance reference for a unique Nvic screen
	 */
	private NvicTabbedPanel tabs = null;

	/**
	 * define whether to save vectors and associated data (rank, preemption)
	 */
	protected boolean saveData = true;
	
	/**
	 * list of NVIC panel
	 */
	protected MultiNvicIntPanel multiNvicsPanel = null;
	
	/**
	 * True if we already showed a warning message regarding possible rank changes in NVICs
	 */
	protected boolean warningMessageShown = false;
	

	/**
	 * Constructor.
	 * 
	 */
	public Nvic() {
		panels = new HashMap<>();
		
		// register as the NVIC common component provider
		CommonComponent.addProvider("NVIC", this);
	}

	/**
	 * Obtains the graphical user interface associated to this plug-in
	 * 
	 * @return the swing component to be rendered
	 */
	public Component getUI() {
		Component ret = null;
		if (ip instanceof NVICService) {
			
			boolean is1stNvicInstance = true;
			
			// An existing tab set means an earlier NVIC screen was built; it is cleaned up before
			// being replaced and the new one is not treated as the first.
			if (tabs != null) {
				// tab already created for a previous NVIC ?
				is1stNvicInstance = false;
				tabs.cleanUp();
			} 
			
			NVICService nvic = (NVICService) ip;

			tabs = new NvicTabbedPanel(this, super.getParent(), nvic, is1stNvicInstance);
			
			// NVIC priority grouping warning:
			// The goal here is to display a popup upon opening of the peripheral NVIC view. 
			// This dialog will only be displayed if the selected NVIC Grouping is incompatible with the RTOS (at the time of opening the peripheral view).
			RtosManager rtosManager = MxSystem.getMxMcu().getRtosManager();
			boolean rtosActivated = rtosManager.isRtosActivated(nvic.getContext());
			// The RTOS priority warning appears at most once per plug-in instance, and only when
			// the RTOS state changed, the RTOS is active in this context, and no FreeRTOS-specific
			// support is available.
			if (nvic.isRTOSChangedState() && rtosActivated) {
				// --- Conditions for a popup to be displayed
				if (!nvic.supportFreeRtosSpecific() && !warningMessageShown ) {
					// Display the warning dialog to the user.
					JOptionPane.showMessageDialog(tabs, nvic.getPreemptionPriorityWarningMessage(), 
							"NVIC configuration warning", JOptionPane.WARNING_MESSAGE);
					warningMessageShown = true;
				}
			}
			ret = tabs;
		}

		return ret;
	}

	/**
	 * Remove NVIC common component Panel ergo removes any associated property listeners.
	 */
	void cleanNvicPanelResources() {
		// allow several remove listeners
		if (multiNvicsPanel != null) {
			for (NvicIntPanel panel : multiNvicsPanel.getNvicIntPanel()) {
				MxSystem.getMxSystem().removePropertyChangeListener(panel);
			}
			MxSystem.getMxSystem().removePropertyChangeListener(multiNvicsPanel);
		}
	}

	/**
	 * Function called when user expands the panel in the System view
	 * 
	 * @param ip
	 *            : IP steered
	 * @return the swing component to be rendered
	 */
	@Override
	public Component getCommonComponent(IP ip) {
		
		if (ip == null)
			return null;

		String ipInstanceName = ip.getInstanceName();
		
		try {
			// The previous common component's listeners must be removed before a new panel is
			// built, or stale panels would keep receiving MxSystem events.
			cleanNvicPanelResources();
		
			multiNvicsPanel = new MultiNvicIntPanel(ip);
			
			boolean ignoreInitializer =  false;
			// ignoreInitializer ends up false as soon as any NVIC requires the initialization
			// context check; it is true only if none does, or the list is empty.
			for(NVICService nvic: MxSystem.getMxSystem().getMcu().getNVICServiceList()) {
				ignoreInitializer = !nvic.initializationContextMustBeChecked();
				if (!ignoreInitializer) {
					break;
				}
			}
			
			boolean isInLpbamMode = false;
			if (mcu.getLPBAMAvailable()) {
				isInLpbamMode = mcu.getLPBAMService().isLPBAMConfMode();
			}
			
			// special IPs should behave as GPIO, where several NVIC(s) can be available within the same Common Component
			if (isInLpbamMode ||(!ip.isForcedSetInBothTZContexts() && !(ip instanceof GPIOService) && !ignoreInitializer)) {
				// use unique NVIC model
				NVICService nvic = ip.getNVICService(ip);
				if (nvic.isInterruptSupported(ipInstanceName)) {
					NvicIntPanel panel = new NvicIntPanel(ipInstanceName, nvic, (ip instanceof GPIOService) ? saveData : true);
					multiNvicsPanel.addNvicIntPanel(panel);
				} else {
					return null;
				}
			} else {
				// use multiNVIC
				for (NVICService nvic : ip.getNVICServiceList()) {
					if (nvic.isInterruptSupported(ipInstanceName)) {
						NvicIntPanel panel = new NvicIntPanel(ipInstanceName, nvic, (ip instanceof GPIOService) ? saveData : true);
						multiNvicsPanel.addNvicIntPanel(panel);
					}
				}

				// no interrupts so return null (show unconfigured in the UI)
				if (multiNvicsPanel.isEmpty()) {
					return null;
				}
			}

			// add it only if an interrupt is there
			panels.put(ip, multiNvicsPanel);

		} catch (Exception e) {
			// Any failure while building the panel is logged and shown as no component instead of
			// being propagated to the caller.
			log.info("Exception occured at getCommonComponent(" + ipInstanceName + "): " + e.getMessage());
			return null;
		}

		return multiNvicsPanel;
	}

	@Override
	public Component getCommonComponentPropertyChangeFirer(IP ip) {
		return null;
	}

	@Override
	public ActionDoneListener getActionDoneListener() {
		return this;
	}

	@Override
	public void done(Object o, Object ip) {
		// The ip argument must be an IP or null; a missing panel makes the event a no-op.
		MultiNvicIntPanel panel = panels.get((IP)ip);
		if (panel != null) {
			panel.done(o);
		}
	}

	/**
	 * sets the Save parameter triggered from GUI
	 *
	 */
	@Override
	public void setSaveData(boolean save, IP ip) {
		// The flag is stored plugin-wide, so panels created later for GPIO inherit the last value
		// set.
		saveData = save;
		MultiNvicIntPanel panel = panels.get(ip);
		if (panel != null) {
			panel.saveVectors(saveData);
		}
	}

	
	@Override
	public void setConfigurationState() {
		mState = getCommonComponentState(null);
	}
	
	@Override
	public String getCommonComponentState(IP curip) {
		
		// A null IP asks for the state of the NVIC screen itself; a non-null IP asks for that IP's
		// common component.
		if (curip == null) {
			if (ip instanceof NVICService) {
				NVICService nvic = (NVICService) ip;

				if (nvic.isNVICError(null)) {
					return "Error";
				}

				if (!nvic.isNVICConfigured(null)) {
					// An unconfigured NVIC is still reported as CONFIGURED while in LPBAM
					// configuration mode.
					if (MxSystem.getMxMcu().getLPBAMAvailable() && MxSystem.getMxMcu().getLPBAMService().isLPBAMConfMode()) {
						return "CONFIGURED";
					} else {
						return "NOT_CONFIGURED";
					}
				}
				
				return "CONFIGURED";
			} else {
				return "NOT_USED";
			}
		}
		else {
			NVICService nvic = curip.getNVICService(curip);
			
			if (nvic.isNVICError(curip.getInstanceName())) {
				return "Error";
			}
			
			return "CONFIGURED";
		}
	}
	
	@Override
	public boolean isCommonComponentSupported(IP curip) {
		for (NVICService nvicService : curip.getNVICServiceList()) {
			if (nvicService != null && nvicService.isInterruptSupported(curip.getInstanceName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void done(Object o, Object ip, Object component) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Function called to signal upper level a specific event is observed
	 * 
	 * @param evt
	 *            information of the PropertyChangeEvent observed
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if (!(evt.getSource() instanceof Mcu) && !(evt.getSource() instanceof MxSystem)) {
			return;
		}

		String eventName = evt.getPropertyName();
		
		switch (eventName) {

			case "EventMcuChangePinContext":
				// tabs could be null
				if (tabs != null)
					tabs.refresh();
				break;
	
			case "EventMxSystemCloseProject":
				// Closing a project makes NvicPanel read tool preferences again and saves the
				// current tab layout.
				NvicPanel.needReadFromToolPref = true;
				if (tabs != null) {
					tabs.saveUISettings();
				}
				break;
	
			default:
				break;
		}
	}

	@Override
	public void onEnable() {
		super.onEnable();
		MxSystem.getMxSystem().addPropertyChangeListener(this);
	}

	@Override
	public void onDisable() {
		super.onDisable();
		if (tabs != null) {
			tabs.onLostFocus();
		}
		MxSystem.getMxSystem().removePropertyChangeListener(this);

		// remove property listeners
		cleanNvicPanelResources();
	}

	@Override
	public void clearGraphicListeners(Component ipPluginUI) {
		if (tabs != null) {
			tabs.onLostFocus();
		}
	}

}
