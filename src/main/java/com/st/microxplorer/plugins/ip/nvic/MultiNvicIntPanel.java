package com.st.microxplorer.plugins.ip.nvic;

import com.st.components.swing.ActionDoneListener;
import com.st.microxplorer.mcu.DMA3Service;
import com.st.microxplorer.mcu.GPIOService;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.NVICService;
import com.st.microxplorer.mxsystem.MxSystem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Class to maintain a list of NVICs for a specific IP.
 */
public class MultiNvicIntPanel extends JPanel implements PropertyChangeListener {

	/**
	 * List of NvicIntPanel
	 */
	protected List<NvicIntPanel> listOfNvicIntPanels = new ArrayList<>();
	
	/**
	 * The associated IP
	 */
	protected IP ip;
	
	/**
	 * Define whether to save data
	 */
	protected boolean saveData = true;
	
	
	/**
	 * Constructor
	 * @param ip of type {@link IP}
	 */
	public MultiNvicIntPanel(IP ip) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.ip = ip;
		// The panel listens to MxSystem for its whole life; Nvic.cleanNvicPanelResources removes
		// this listener.
		MxSystem.getMxSystem().addPropertyChangeListener(this);
	}

	
	/**
	 * Adds a given NVIC panel.
	 * @param panel of type {@link NvicIntPanel}
	 */
	public void addNvicIntPanel(NvicIntPanel panel) {
		add(panel);
		listOfNvicIntPanels.add(panel);
	}

	
	/**
	 * Remove the specified panel.
	 * @param panel of type {@link NvicIntPanel}
	 */
	public void removeNvicIntPanel(NvicIntPanel panel) {
		remove(panel);
		listOfNvicIntPanels.remove(panel);
		MxSystem.getMxSystem().removePropertyChangeListener(panel);
	}

	
	/**
	 * Get the list of Nvic Panels.
	 * @return list of {@link NvicIntPanel}
	 */
	public List<NvicIntPanel> getNvicIntPanel() {
		return listOfNvicIntPanels;
	}

	
	/**
	 * Determines whether the specified NVIC name is already existing in the list
	 * @param nvicName the name of the NVIC.
	 * @return true if there is already a panel associated to it, false otherwise.
	 */
	private boolean containNvicPane(String nvicName) {
		for (NvicIntPanel panel : listOfNvicIntPanels) {
			if (panel.nvic.getName().equals(nvicName)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Done method.
	 * Called to forward the done event. 
	 * @param o the event type.
	 */
	public void done(Object o) {
		
		// The loop works on a copy because an UPDATE may call removeNvicIntPanel, which would
		// otherwise change the list while it is being iterated.
		List<NvicIntPanel> copyListOfNvicIntPanels = new ArrayList<>(listOfNvicIntPanels);
		
		for (NvicIntPanel panel : copyListOfNvicIntPanels) {
			if (o.equals(ActionDoneListener.CANCEL)) {
				// special Cancel handling
				panel.cancel();
			}
			else if (o.equals(ActionDoneListener.APPLY)) {
				// special Apply handling
				panel.apply();
			}
			else if (o.equals(ActionDoneListener.OK)) {
				// Ok but no apply !
				panel.ok();
			}
			else if (o.equals(ActionDoneListener.UPDATE)) {
				if (panel.nvic.isInterruptSupported(ip.getInstanceName())) {
					panel.update();
				} 
				else {
					// no more interrupts, remove from list and from component
					removeNvicIntPanel(panel);
				}
			}
			else if (o.equals(ActionDoneListener.RESTORE)) {
				// restore defaults
				panel.restoreDefault();
			}
		}
		
		// ip can be a combination for many NVIC(s) !
		List<NVICService> nvics = ip.getNVICServiceList();
		
		// if number of nvic are not equal
		if (o.equals(ActionDoneListener.UPDATE) && nvics.size() != listOfNvicIntPanels.size()) {
			
			// Only NVICs that support this instance's interrupt and have no panel yet get one, so
			// a size mismatch caused by removals adds nothing twice.
			for (NVICService nvic : nvics) {
				// a new Nvic !
				if (nvic.isInterruptSupported(ip.getInstanceName()) && !containNvicPane(nvic.getName())) {
					// GPIO panels follow the current save flag; every other IP always starts with
					// saving enabled.
					NvicIntPanel newPanel = new NvicIntPanel(ip.getInstanceName(), nvic, (ip instanceof GPIOService) ? saveData : true);
					addNvicIntPanel(newPanel);
				}
			}
		}
	}

	
	/**
	 * Set the save data flag
	 * @param saveData the save flag.
	 */
	public void saveVectors(boolean saveData) {
		this.saveData = saveData;
		for (NvicIntPanel panel : listOfNvicIntPanels) {
			panel.nvicTableInterrupts.bSaveVectors = saveData;
		}
	}
	
	
	/**
	 * Remove everything
	 */
	public void clear() {
		removeAll();
		listOfNvicIntPanels.clear();
	}

	
	public boolean isEmpty() {
		// True when no NVIC supports an interrupt for this IP; Nvic.getCommonComponent then
		// returns null.
		return listOfNvicIntPanels.size() == 0;
	}
	
	
	/**
	 * Updates the list of panels.
	 */
	public void updateIntPanels() {
		
		List<NvicIntPanel> listOfPanelsToAdd = new ArrayList<>();
		List<NvicIntPanel> listOfPanelsToRemove = new ArrayList<>();
		
		String ipInstanceName = ip.getInstanceName();
		
		// A list of NVIC based on the ipInstanceName
		for (NVICService nvic : ip.getNVICServiceList()) {

			// there is an interrupt
			if (nvic.isInterruptSupported(ipInstanceName)) {
				// an interrupt is supported, then either add a NVIC Int Pane, or updates it !
				boolean found = false;
				// Panels are matched by NVICService equality here, while containNvicPane matches
				// by name.
				for (NvicIntPanel intPane : listOfNvicIntPanels) {
					if (intPane.nvic.equals(nvic)) {
						found = true;
						intPane.update();
						break;
					}
				}

				// add it
				if (!found) {
					NvicIntPanel panel = new NvicIntPanel(ip.getInstanceName(), nvic, (ip instanceof GPIOService) ? saveData : true);
					// The panel joins the Swing container at once, but the list only changes after
					// the loop, because the list is still being iterated.
					add(panel);
					listOfPanelsToAdd.add(panel);
				}
			} 

			else {
				// the nvic interrupt is no more supported
				for (NvicIntPanel intPane : listOfNvicIntPanels) {
					if (intPane.nvic.equals(nvic)) {
						// Only the first panel for a given NVIC is removed, because each NVIC is
						// expected to have at most one panel.
						remove(intPane);
						MxSystem.getMxSystem().removePropertyChangeListener(intPane);
						listOfPanelsToRemove.add(intPane);
						break;	
					}
				}
			}
		}
		
		
		// avoid concurrent exception
		if (!listOfPanelsToAdd.isEmpty()) {
			// The list is updated after the loop so that iterating listOfNvicIntPanels above never
			// sees it change.
			listOfNvicIntPanels.addAll(listOfPanelsToAdd);
		}
		if (!listOfPanelsToRemove.isEmpty()) {
			listOfNvicIntPanels.removeAll(listOfPanelsToRemove);
		}
	}
	
	
	/**
	 * Property change listener
	 * @param evt of type {@link PropertyChangeEvent}
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Events that come neither from an Mcu nor from MxSystem are ignored.
		if (!(evt.getSource() instanceof Mcu) && !(evt.getSource() instanceof MxSystem)) {
			return;
		}

		String evtName = evt.getPropertyName();
		
		switch (evtName) {
	
			case "EventMcuChangePinContext":
				if (ip instanceof GPIOService )
					updateIntPanels();
				break;
		
			case "EventMcuSetIPParameter":
				if (ip instanceof DMA3Service) {
					// For DMA IPs the old value carries the context name; only contexts containing
					// "DMA" trigger a rebuild.
					if ((evt.getOldValue() instanceof String)) {
						String currentContext = (String) evt.getOldValue();

						if (currentContext.contains("DMA")) {
							updateIntPanels();
						}
					}
				} else if (ip.getInstanceName().equals("RTC")) {
					// The old value is cast without a type check, so for RTC this event must carry
					// a String old value.
					if (((String) evt.getOldValue()).equals("RTC")) {
						updateIntPanels();
					}
				}
				break;

			default:
				break;
		}
		

	}
	
}
