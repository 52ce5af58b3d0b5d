// Stand-in for the host's class: the host program is not to be had here.
package com.st.microxplorer.mcu;

import com.st.microxplorer.maingui.MicroXplorer;

import java.util.List;
import java.util.Set;

/**
 * An interrupt vector of an NVIC service. Its flags come from the MCU description: system,
 * timebase, exti, forced, fixedprio, nohal, rtos, usesos, dma.
 */
public class NvicVector implements Comparable<NvicVector>, Cloneable {

	private final NVICService nvic;
	private final String name;
	private final String comment;
	private final List<String> ips;
	private final Set<String> flags;

	private boolean enabled = false;
	private boolean enabledByUser = false;
	private boolean forced;
	private int preemptionPriority = 0;
	private int subPriority = 0;
	private boolean preemptionPriorityModifiedByUser = false;
	private boolean useOsFunctions;
	private boolean codeOutsideMspInit = false;
	private boolean enableCodeNeeded = true;
	private boolean irqHandlerGenerated;
	private boolean halHandlerNeeded;
	private int rank = 0;

	NvicVector(NVICService nvic, String name, String comment, List<String> ips, Set<String> flags) {
		this.nvic = nvic;
		this.name = name;
		this.comment = comment;
		this.ips = ips;
		this.flags = flags;
		forced = flags.contains("forced");
		useOsFunctions = flags.contains("usesos");
		irqHandlerGenerated = !isHandledByRtos();
		halHandlerNeeded = halHandlerExists();
	}

	boolean usesIp(String instance) {
		return ips.contains(instance);
	}

	boolean isIpUsed() {
		for (String ipName : ips) {
			IP ip = nvic.getMcu().getIP(ipName);
			if (ip != null && ip.isUsed()) {
				return true;
			}
		}
		return false;
	}

	private void projectModified() {
		MicroXplorer.getIMainFrame().getMainPanel().setModified();
	}

	public String getName() {
		return name;
	}

	public String getNewName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public String getNewComment() {
		return comment;
	}

	public boolean isSystemHandler() {
		return flags.contains("system");
	}

	public boolean isTimebaseInterrupt() {
		return flags.contains("timebase");
	}

	public boolean isExtiInterrupt() {
		return flags.contains("exti");
	}

	/**
	 * An EXTI line can be enabled only when its GPIO instance is used.
	 */
	public boolean isExtiInterruptSelectable() {
		return isIpUsed();
	}

	boolean isDmaInterrupt() {
		return flags.contains("dma");
	}

	public boolean hasFixedPriority() {
		return flags.contains("fixedprio");
	}

	public boolean isPriorityConfigurable() {
		return !hasFixedPriority();
	}

	public boolean halHandlerExists() {
		return !flags.contains("nohal");
	}

	public boolean isHandledByRtos() {
		return flags.contains("rtos") && nvic.isFreeRtosUsed();
	}

	public boolean isManagedByRtos() {
		return isHandledByRtos();
	}

	public boolean isUseOsFunctionsToBeSet() {
		return flags.contains("usesos");
	}

	public boolean isUsesOsFunctionsFixed() {
		return isSystemHandler() || isHandledByRtos();
	}

	/**
	 * System handlers, EXTI lines and the vectors of used IPs are available.
	 */
	public boolean isSelectable() {
		return isSystemHandler() || isExtiInterrupt() || isIpUsed();
	}

	public String getDiagnostic() {
		return isSelectable() ? null : "is not available: " + String.join(", ", ips) + " not used";
	}

	public boolean isEnableFixed() {
		return isSystemHandler() || isTimebaseInterrupt() || isForced() || isManagedByRtos() || hasFixedPriority()
				|| !isSelectable() || (isExtiInterrupt() && !isExtiInterruptSelectable());
	}

	public boolean hasForceSetCondition() {
		return isSystemHandler() || flags.contains("forced") || isDmaInterrupt();
	}

	public boolean isForceSetConditionTrue() {
		return isSystemHandler() || isForced();
	}

	public String getForcedSetDiagnostic() {
		if (isSystemHandler()) {
			return "is a system handler: it is always enabled";
		}
		if (isDmaInterrupt() && nvic.getNeedForceDmaVector()) {
			return "is forced enabled by \"Force DMA channels Interrupts\"";
		}
		return "is forced enabled";
	}

	public boolean hasForceResetCondition() {
		return isExtiInterrupt();
	}

	public boolean isForceResetConditionTrue() {
		return isExtiInterrupt() && !isExtiInterruptSelectable();
	}

	public String getForcedResetDiagnostic() {
		return "is disabled: its GPIO pin is not used as an EXTI line";
	}

	public boolean hasWarningCondition() {
		return false;
	}

	public boolean isWarningConditionTrue() {
		return false;
	}

	public String getWarningDiagnostic() {
		return null;
	}

	public double getParameterMin(RefParameter parameter) {
		if ("PreemptionPriority".equals(parameter.getName())) {
			return nvic.getPreemptionPriorityMin(parameter, useOsFunctions);
		}
		return parameter.getMin();
	}

	/**
	 * System handlers and forced vectors are always enabled.
	 */
	public boolean isEnabled() {
		return enabled || forced || isSystemHandler();
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setInterruptEnabledFromUi(boolean enabled, String instance, boolean fromTable) {
		this.enabled = enabled;
		projectModified();
	}

	public boolean isEnabledByUser() {
		return enabledByUser;
	}

	public void setEnabledByUser(boolean enabledByUser) {
		this.enabledByUser = enabledByUser;
	}

	public boolean isForced() {
		return forced;
	}

	void setForced(boolean forced) {
		this.forced = forced;
	}

	public int getInterruptPreemptionPriority() {
		return preemptionPriority;
	}

	public void setInterruptPreemptionPriority(int priority) {
		preemptionPriority = priority;
	}

	public void setInterruptPreemptionPriorityFromUi(int priority) {
		preemptionPriority = priority;
		projectModified();
	}

	public int getInterruptSubPriority() {
		return subPriority;
	}

	public void setInterruptSubPriority(int priority) {
		subPriority = priority;
	}

	public void setInterruptSubPriorityFromUi(int priority) {
		subPriority = priority;
		projectModified();
	}

	public boolean isPreemptionPriorityModifiedByUser() {
		return preemptionPriorityModifiedByUser;
	}

	public void setPreemptionPriorityModifiedByUser(boolean modified) {
		preemptionPriorityModifiedByUser = modified;
	}

	public boolean usesOsFunctions() {
		return useOsFunctions;
	}

	public void setUseOsFunctions(boolean use) {
		useOsFunctions = use;
	}

	public void setUseOsFunctionsFromUi(boolean use) {
		useOsFunctions = use;
		projectModified();
	}

	public boolean isCodeOutsideMspInit() {
		return codeOutsideMspInit;
	}

	public void setCodeOutsideMspInit(boolean outside) {
		codeOutsideMspInit = outside;
	}

	public boolean isEnableCodeNeeded() {
		return enableCodeNeeded;
	}

	public void setEnableCodeNeeded(boolean needed) {
		enableCodeNeeded = needed;
	}

	public boolean isIrqHandlerGenerated() {
		return irqHandlerGenerated;
	}

	public void setIrqHandlerGenerated(boolean generated) {
		irqHandlerGenerated = generated;
	}

	public boolean isHalHandlerNeeded() {
		return halHandlerNeeded;
	}

	public void setHalHandlerNeeded(boolean needed) {
		halHandlerNeeded = needed;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public NvicVector clone() {
		try {
			return (NvicVector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Follows the service's sort settings: by preemption then sub priority, and/or by name, the
	 * sort switched on first being the main key.
	 */
	@Override
	public int compareTo(NvicVector other) {
		int byPriority = preemptionPriority != other.preemptionPriority
				? Integer.compare(preemptionPriority, other.preemptionPriority)
				: Integer.compare(subPriority, other.subPriority);
		int byName = name.compareTo(other.name);
		if (!nvic.isSortByPriority() || !nvic.isSortByVectorName()) {
			return nvic.isSortByPriority() ? byPriority : nvic.isSortByVectorName() ? byName : 0;
		}
		boolean nameFirst = nvic.getRankSortByName() < nvic.getRankSortByPriority();
		int first = nameFirst ? byName : byPriority;
		int second = nameFirst ? byPriority : byName;
		return first != 0 ? first : second;
	}
}
