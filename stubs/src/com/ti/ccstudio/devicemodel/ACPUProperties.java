/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): the properties of one CPU, read
 * from stubs/data/devices.properties, and the directives it gives to project creation.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public abstract class ACPUProperties {

	/** A file that project creation copies into a new project. */
	public static class FileToCopyDirective {
		public final IPath path;

		public FileToCopyDirective(IPath path) {
			this.path = path;
		}

		@Override
		public String toString() {
			return String.valueOf(path);
		}
	}

	/** A project for another CPU of the same target, offered when a project is created for this CPU. */
	public static class SlaveProjectDirective {
		public final String id;
		public final String projectDescription;
		public final boolean onByDefault;
		public final String projectRefVariable;
		public final String projectNameSuffix;
		public final String slaveCpuId;

		public SlaveProjectDirective(String id, String projectDescription, boolean onByDefault,
				String projectRefVariable, String projectNameSuffix, String slaveCpuId) {
			this.id = id;
			this.projectDescription = projectDescription;
			this.onByDefault = onByDefault;
			this.projectRefVariable = projectRefVariable;
			this.projectNameSuffix = projectNameSuffix;
			this.slaveCpuId = slaveCpuId;
		}

		@Override
		public String toString() {
			return id + "->" + slaveCpuId;
		}
	}

	/** Device keys of the data file, completed with the keys of the device's family. */
	private final Map<String, String> properties;

	ACPUProperties(Map<String, String> properties) {
		this.properties = Collections.unmodifiableMap(properties);
	}

	/** The property of that key (the device's, else its family's); null when absent or blank. */
	public String getStringProperty(String key) {
		String value = key == null ? null : properties.get(key);
		return value == null || value.isEmpty() ? null : value;
	}

	/** The property split at commas; empty when absent. */
	List<String> getListProperty(String key) {
		return DeviceModelLoader.split(getStringProperty(key));
	}
}
