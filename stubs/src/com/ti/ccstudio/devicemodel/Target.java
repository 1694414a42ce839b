/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): a chip holding one or more
 * CPUs, each CPU being a RealDevice (data keys device.<id>.target and device.<id>.cpu).
 */
package com.ti.ccstudio.devicemodel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Target {
	private final String id;
	private final Map<String, RealDevice> devicesByCpuId = new LinkedHashMap<>();

	Target(String id) {
		this.id = id;
	}

	/** The device of the CPU with that id (case-insensitive) on this target, or null. */
	public RealDevice findDeviceByCpuId(String cpuId) {
		return cpuId == null ? null : devicesByCpuId.get(cpuId.trim().toLowerCase(Locale.ENGLISH));
	}

	void add(RealDevice device) {
		devicesByCpuId.putIfAbsent(device.getCpuId().toLowerCase(Locale.ENGLISH), device);
	}

	@Override
	public String toString() {
		return id;
	}
}
