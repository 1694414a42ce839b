/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): an instruction set family
 * (MSP430, C2000, ARM), one canonical instance per family listed in stubs/data/devices.properties,
 * with the family keys (family.<FAMILY>.*) that say which tool versions make COFF output and pick the
 * runtime support library automatically.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

public final class ISAFamily {
	private final String name;
	private final ICommonTypes.DeviceFamily commonType;
	private final Map<String, String> properties;

	ISAFamily(String name, Map<String, String> properties) {
		this.name = name;
		this.commonType = ICommonTypes.DeviceFamily.fromString(name);
		this.properties = Collections.unmodifiableMap(properties);
	}

	/** All families, in the order of the data file. */
	public static Set<ISAFamily> getInstances() {
		return DeviceModelLoader.INSTANCE.model().families();
	}

	/** The family of that name (case-insensitive), or null. */
	public static ISAFamily getInstance(String name) {
		return DeviceModelLoader.INSTANCE.model().family(name);
	}

	public String getName() {
		return name;
	}

	/** The DeviceFamily constant of the same name. */
	public ICommonTypes.DeviceFamily toCommonType() {
		return commonType;
	}

	/** Whether tools of that version still make COFF output: below family key coffUntil.<TOOLCHAIN>. */
	public boolean supportsCoff(Version version) {
		Version until = bound(version, "coffUntil.");
		return until != null && version.compareTo(until) < 0;
	}

	/** Whether tools of that version pick the runtime library themselves: from family key autoRtsSince.<TOOLCHAIN> on. */
	public boolean supportsAutoRts(Version version) {
		Version since = bound(version, "autoRtsSince.");
		return since != null && version.compareTo(since) >= 0;
	}

	private Version bound(Version version, String prefix) {
		if (version == null || version == Version.ZERO || version.toolChain == null) {
			return null;
		}
		String s = properties.get(prefix + version.toolChain.name());
		return s == null || s.isBlank() ? null : Version.parse(version.toolChain.name() + " v" + s.trim());
	}

	@Override
	public String toString() {
		return name;
	}
}
