/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): reads the device out of the wizard's user data. */
package com.ti.ccstudio.project.core.internal.initializer;

import java.util.Map;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.project.core.initializer.ProjectAttributes;

public class CCSInitializerCommand {
	/** The device that the page's user data names (ProjectAttributes' device key), or null. */
	public static Device getDevice(Map<String, Object> wizardUserData) {
		Object device = wizardUserData == null ? null : wizardUserData.get(ProjectAttributes.KEY_DEVICE);
		return device instanceof Device ? (Device) device : device == null ? null : Device.getInstance(device.toString());
	}
}
