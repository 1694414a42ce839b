/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): a device that is one CPU of a
 * real chip (Target), as opposed to a generic device.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Map;
import java.util.Set;

public class RealDevice extends Device {
	private final Target target;
	private final String cpuId;

	RealDevice(String id, ISA isa, Map<String, String> properties, Set<SlaveProjectDirective> slaves,
			Target target, String cpuId) {
		super(id, isa, properties, slaves);
		this.target = target;
		this.cpuId = cpuId;
	}

	public Target getTarget() {
		return target;
	}

	/** Id of this device's CPU on its target. */
	public String getCpuId() {
		return cpuId;
	}
}
