// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

import com.st.microxplorer.maingui.MicroXplorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * An NVIC of the MCU: its vectors and its parameters (IRQn, PriorityGroup, PreemptionPriority,
 * SubPriority, CoreName).
 */
public class NVICService extends IP {

	/** Lowest preemption priority of a vector that uses FreeRTOS functions */
	private static final int FREERTOS_MIN_PRIORITY = 5;

	private final String context;
	private final List<NvicVector> vectors = new ArrayList<>();
	private final List<RefParameter> parameters = new ArrayList<>();
	private final HashMap<String, String> values = new HashMap<>();

	private boolean rtosUsed;
	private boolean rtosChangedState = false;
	/** Vectors whose preemption priority the last RTOS update raised */
	private final HashSet<String> raisedByRtos = new HashSet<>();

	public boolean preemptionPriorityModified = false;
	public int preemptionPriorityMin = 0;
	public int lastPreemptionPriorityMin = 0;

	private int rankMax = 0;
	private String warning = "";
	private boolean usbInterruptsRemapped = false;
	private boolean needForceDmaVector = false;
	private int bfhfnminsValue = 0;
	private int prisValue = 0;
	private boolean showAllInterrupts = false;
	private boolean showEnabledInterrupts = false;
	private boolean sortByPriority = false;
	private boolean sortByVectorName = false;
	private int rankSortByPriority = 0;
	private int rankSortByName = 0;

	/**
	 * @param context "secure", "nonsecure" or null
	 */
	public NVICService(Mcu mcu, String name, String context) {
		super(mcu, name, true);
		this.context = context;
		parameters.add(new RefParameter("IRQn", "Interrupt Table"));
		RefParameter priorityGroup = new RefParameter("PriorityGroup", "Priority Group");
		int bits = mcu.getPriorityBits();
		for (int i = 0; i <= bits; i++) {
			priorityGroup.getPossibleValues().add(new RefParameter.ParamValue("NVIC_PRIORITYGROUP_" + i,
					i + " bits for pre-emption priority " + (bits - i) + " bits for subpriority"));
		}
		parameters.add(priorityGroup);
		parameters.add(new RefParameter("PreemptionPriority", "Preemption Priority"));
		parameters.add(new RefParameter("SubPriority", "Sub Priority"));
		parameters.add(new RefParameter("CoreName", "Core"));
		values.put("PriorityGroup", "NVIC_PRIORITYGROUP_" + bits);
		values.put("CoreName", mcu.getCore());
		IP freeRtos = mcu.getIP("FREERTOS");
		rtosUsed = freeRtos != null && freeRtos.isUsed();
		updatePriorityGroup();
	}

	void addVector(NvicVector vector) {
		if (vector.usesOsFunctions()) {
			vector.setInterruptPreemptionPriority(getPreemptionPriorityMin());
		}
		vectors.add(vector);
	}

	private List<NvicVector> vectorsOf(String instance) {
		List<NvicVector> ret = new ArrayList<>();
		for (NvicVector vector : vectors) {
			if (instance == null || vector.usesIp(instance)) {
				ret.add(vector);
			}
		}
		return ret;
	}

	private NvicVector getVector(String name) {
		for (NvicVector vector : vectors) {
			if (vector.getName().equals(name)) {
				return vector;
			}
		}
		return null;
	}

	public String getContext() {
		return context;
	}

	public Mcu getMcu() {
		return mcu;
	}

	public String getUserName() {
		return getName();
	}

	/**
	 * True once after the RTOS settings followed a change of the FREERTOS used state.
	 */
	public boolean isRTOSChangedState() {
		boolean changed = rtosChangedState;
		rtosChangedState = false;
		return changed;
	}

	public boolean supportFreeRtosSpecific() {
		return true;
	}

	public String getPreemptionPriorityWarningMessage() {
		return "The NVIC priority group leaves fewer than 4 bits for the preemption priority: "
				+ "FreeRTOS needs all priority bits to be preemption priority bits.";
	}

	/**
	 * True when an enabled vector of that instance (of all for null) has a priority outside its range.
	 */
	public boolean isNVICError(String instance) {
		RefParameter preemption = getParameter("PreemptionPriority");
		RefParameter sub = getParameter("SubPriority");
		for (NvicVector vector : vectorsOf(instance)) {
			if (vector.isEnabled() && !vector.isManagedByRtos()) {
				int prio = vector.getInterruptPreemptionPriority();
				int subPrio = vector.getInterruptSubPriority();
				if (prio < vector.getParameterMin(preemption) || prio > preemption.getMax() || subPrio < 0
						|| subPrio > sub.getMax()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNVICConfigured(String instance) {
		for (NvicVector vector : vectorsOf(instance)) {
			if (vector.isEnabledByUser()) {
				return true;
			}
		}
		return false;
	}

	public boolean isInterruptSupported(String instance) {
		return !vectorsOf(instance).isEmpty();
	}

	public boolean initializationContextMustBeChecked() {
		return mcu.getNVICServiceList().size() > 1;
	}

	public boolean isInterruptEnabled(String vectorName) {
		NvicVector vector = getVector(vectorName);
		return vector != null && vector.isEnabled();
	}

	/**
	 * The vectors in hardware order: for null the available ones (all when all interrupts are
	 * shown), else those of that instance.
	 */
	public List<NvicVector> getHwSortedVectors(String instance) {
		List<NvicVector> ret = vectorsOf(instance);
		if (instance == null && !showAllInterrupts) {
			ret.removeIf(vector -> !vector.isSelectable());
		}
		return ret;
	}

	public List<NvicVector> getEnabledVectors(String instance) {
		List<NvicVector> ret = vectorsOf(instance);
		ret.removeIf(vector -> !vector.isEnabled());
		return ret;
	}

	public List<NvicVector> getOutsideMspInitVectors() {
		List<NvicVector> ret = getEnabledVectors(null);
		ret.removeIf(vector -> !vector.isCodeOutsideMspInit());
		return ret;
	}

	public void setInterruptParameters(String name, boolean enabled, boolean enabledByUser, int preemptionPriority,
			int subPriority, boolean preemptionPriorityModifiedByUser, boolean useOsFunctions, boolean forced,
			boolean halHandlerNeeded) {
		NvicVector vector = getVector(name);
		if (vector != null) {
			vector.setEnabled(enabled);
			vector.setEnabledByUser(enabledByUser);
			vector.setInterruptPreemptionPriority(preemptionPriority);
			vector.setInterruptSubPriority(subPriority);
			vector.setPreemptionPriorityModifiedByUser(preemptionPriorityModifiedByUser);
			vector.setUseOsFunctions(useOsFunctions);
			vector.setForced(forced);
			vector.setHalHandlerNeeded(halHandlerNeeded);
		}
	}

	public void setInterruptParameters(String name, boolean codeOutsideMspInit, boolean irqHandlerGenerated,
			boolean halHandlerNeeded) {
		NvicVector vector = getVector(name);
		if (vector != null) {
			vector.setCodeOutsideMspInit(codeOutsideMspInit);
			vector.setIrqHandlerGenerated(irqHandlerGenerated);
			vector.setHalHandlerNeeded(halHandlerNeeded);
		}
	}

	public void setInterruptParameters(String name, int rank) {
		NvicVector vector = getVector(name);
		if (vector != null) {
			vector.setRank(rank);
		}
	}

	public int getRankMax() {
		return rankMax;
	}

	public void setRankMax(int rankMax) {
		this.rankMax = rankMax;
	}

	/**
	 * True when every enabled vector that is neither a system handler nor the time base is
	 * selected for init sequence ordering (and there is one).
	 */
	public boolean getSelectForOrderingState() {
		List<NvicVector> candidates = getEnabledVectors(null);
		candidates.removeIf(vector -> vector.isSystemHandler() || vector.isTimebaseInterrupt());
		return !candidates.isEmpty() && candidates.stream().allMatch(NvicVector::isCodeOutsideMspInit);
	}

	/**
	 * True when every enabled vector not handled by the RTOS generates its IRQ handler (and there
	 * is one).
	 */
	public boolean getIrqHandlerGenerationState() {
		List<NvicVector> candidates = getEnabledVectors(null);
		candidates.removeIf(NvicVector::isHandledByRtos);
		return !candidates.isEmpty() && candidates.stream().allMatch(NvicVector::isIrqHandlerGenerated);
	}

	public List<RefParameter> getAllRefParameters() {
		return parameters;
	}

	public RefParameter getParameter(String name) {
		for (RefParameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	public String getParameterValue(RefParameter parameter) {
		return parameter == null ? null : values.get(parameter.getName());
	}

	/**
	 * A changed value marks the project modified; the priority group also changes the ranges.
	 */
	public void setParameterValue(RefParameter parameter, String value, String context) {
		if (value != null && !value.equals(values.put(parameter.getName(), value))) {
			MicroXplorer.getIMainFrame().getMainPanel().setModified();
		}
		updatePriorityGroup();
	}

	/**
	 * NVIC_PRIORITYGROUP_n gives n preemption priority bits and the remaining bits to the sub
	 * priority.
	 */
	public void updatePriorityGroup() {
		int bits = mcu.getPriorityBits();
		String group = values.get("PriorityGroup");
		int preemptionBits = Integer.parseInt(group.substring(group.lastIndexOf('_') + 1));
		getParameter("PreemptionPriority").setMax((1 << preemptionBits) - 1);
		getParameter("SubPriority").setMax((1 << (bits - preemptionBits)) - 1);
		preemptionPriorityMin = rtosUsed ? Math.min(FREERTOS_MIN_PRIORITY, (1 << preemptionBits) - 1) : 0;
	}

	public boolean isRtosUsed() {
		return rtosUsed;
	}

	public boolean isFreeRtosUsed() {
		return rtosUsed;
	}

	/**
	 * Follows the used state of the FREERTOS IP: enabled vectors that use OS functions are raised
	 * to the FreeRTOS minimum.
	 */
	public void updateRtosSettings(IP freeRtos) {
		rtosUsed = freeRtos.isUsed();
		rtosChangedState = true;
		updatePriorityGroup();
		raisedByRtos.clear();
		for (NvicVector vector : vectors) {
			if (vector.isEnabled() && vector.usesOsFunctions()
					&& vector.getInterruptPreemptionPriority() < preemptionPriorityMin) {
				vector.setInterruptPreemptionPriority(preemptionPriorityMin);
				raisedByRtos.add(vector.getName());
			}
		}
		preemptionPriorityModified = !raisedByRtos.isEmpty();
	}

	public void restoreUsbInterruptsRemapped(boolean remapped) {
		usbInterruptsRemapped = remapped;
	}

	public boolean isUsbInterruptsRemapped() {
		return usbInterruptsRemapped;
	}

	public int getPreemptionPriorityMin() {
		return preemptionPriorityMin;
	}

	/**
	 * With FreeRTOS used, a vector that uses OS functions may not go below the FreeRTOS minimum.
	 */
	public double getPreemptionPriorityMin(RefParameter parameter, boolean usesOsFunctions) {
		return usesOsFunctions ? preemptionPriorityMin : parameter.getMin();
	}

	public boolean isNVICPreemptionPriorityModified(Collection<NvicVector> uiVectors) {
		for (NvicVector vector : uiVectors) {
			if (raisedByRtos.contains(vector.getName())) {
				return true;
			}
		}
		return false;
	}

	public boolean isNVICPreemptionPriorityError(Collection<NvicVector> uiVectors) {
		RefParameter preemption = getParameter("PreemptionPriority");
		for (NvicVector vector : uiVectors) {
			if (vector.isEnabled() && !vector.isManagedByRtos()
					&& vector.getInterruptPreemptionPriority() < vector.getParameterMin(preemption)) {
				return true;
			}
		}
		return false;
	}

	public String getPreemptionPriorityModifiedMessage() {
		return "The preemption priority of the interrupts that use FreeRTOS functions was raised to "
				+ preemptionPriorityMin + ".";
	}

	public String getCheckPreemptionPriorityMessage() {
		return "Interrupts that use FreeRTOS functions have a preemption priority below " + preemptionPriorityMin
				+ ": check the NVIC configuration.";
	}

	public String getPreemptionPriorityConstraintMessage() {
		return "Interrupts that use FreeRTOS functions can't have a preemption priority below "
				+ preemptionPriorityMin;
	}

	/**
	 * A pending warning for the user, empty when there is none.
	 */
	public String getWarning() {
		return warning;
	}

	public void resetWarning() {
		warning = "";
	}

	public boolean isInSecureContext() {
		return "secure".equals(context);
	}

	public boolean isInNonSecureContext() {
		return "nonsecure".equals(context);
	}

	/**
	 * A secure NVIC is fully secure when the MCU has no non-secure one.
	 */
	public boolean isFullSecure() {
		return isInSecureContext() && mcu.getNVICServiceList().stream().noneMatch(NVICService::isInNonSecureContext);
	}

	public boolean getNeedForceDmaVector() {
		return needForceDmaVector;
	}

	/**
	 * The DMA channel vectors of used IPs are forced enabled while it is set.
	 */
	public void setNeedForceDmaVector(boolean force) {
		needForceDmaVector = force;
		for (NvicVector vector : vectors) {
			if (vector.isDmaInterrupt()) {
				vector.setForced(force && vector.isIpUsed());
			}
		}
	}

	public int getBFHFNMINSValue() {
		return bfhfnminsValue;
	}

	public void setBFHFNMINSValue(int value) {
		bfhfnminsValue = value;
	}

	public int getPRISValue() {
		return prisValue;
	}

	public void setPRISValue(int value) {
		prisValue = value;
	}

	public void setShowAllInterrupts(boolean show) {
		showAllInterrupts = show;
	}

	public boolean showAllInterrupts() {
		return showAllInterrupts;
	}

	public void setShowEnabledInterrupts(boolean show) {
		showEnabledInterrupts = show;
	}

	public boolean showEnabledInterrupts() {
		return showEnabledInterrupts;
	}

	/**
	 * A sort that is switched on gets the next rank: the sort switched on first is the main key.
	 */
	public void setSortByPriority(boolean sort) {
		if (sort != sortByPriority) {
			rankSortByPriority = sort ? Math.max(rankSortByPriority, rankSortByName) + 1 : 0;
		}
		sortByPriority = sort;
	}

	public boolean isSortByPriority() {
		return sortByPriority;
	}

	public void setSortByVectorName(boolean sort) {
		if (sort != sortByVectorName) {
			rankSortByName = sort ? Math.max(rankSortByPriority, rankSortByName) + 1 : 0;
		}
		sortByVectorName = sort;
	}

	public boolean isSortByVectorName() {
		return sortByVectorName;
	}

	public void restoreRankSortByPriority(int rank) {
		rankSortByPriority = rank;
	}

	public int getRankSortByPriority() {
		return rankSortByPriority;
	}

	public void restoreRankSortByName(int rank) {
		rankSortByName = rank;
	}

	public int getRankSortByName() {
		return rankSortByName;
	}
}
