/*
 * Stand-in for the IDE's project attributes (com.ti.common.project.core.initializer.ProjectAttributes):
 * the device, toolchain, tool version and output type a project (configuration) is made for, read
 * from a page's user data map (keys below) or from a configuration's settings.
 */
package com.ti.common.project.core.initializer;

import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;

public class ProjectAttributes {

	/** User data keys. Values may be the typed object or its text form. */
	public static final String KEY_DEVICE = "device"; //$NON-NLS-1$ Device, or its id
	/** Same key as KEY_DEVICE (either name may be used). */
	public static final String KEY_DEVICE_ID = KEY_DEVICE;
	public static final String KEY_DEVICE_FAMILY = "deviceFamily"; //$NON-NLS-1$ DeviceFamily; default: the device's
	public static final String KEY_TOOL_CHAIN = "toolChain"; //$NON-NLS-1$ ToolChain; default: the tool version's
	public static final String KEY_TOOL_VERSION = "toolVersion"; //$NON-NLS-1$ Version (Version.toString() text)
	public static final String KEY_OUTPUT_TYPE = "outputType"; //$NON-NLS-1$ OutputTypeReference or OutputType

	public DeviceFamily deviceFamily;
	public ToolChain toolChain;
	/** Null when no version is known. */
	public Version toolVersion;
	public String deviceId;
	public OutputTypeReference outputType;

	public static ProjectAttributes createFrom(Map<String, Object> data) {
		ProjectAttributes a = new ProjectAttributes();
		if (data == null) {
			return a;
		}
		Object v = data.get(KEY_DEVICE);
		a.deviceId = v instanceof Device ? ((Device) v).getId() : text(v);
		v = data.get(KEY_TOOL_VERSION);
		a.toolVersion = v instanceof Version ? (Version) v : version(text(v));
		v = data.get(KEY_TOOL_CHAIN);
		a.toolChain = v instanceof ToolChain ? (ToolChain) v : ToolChain.fromString(text(v));
		v = data.get(KEY_DEVICE_FAMILY);
		a.deviceFamily = v instanceof DeviceFamily ? (DeviceFamily) v : DeviceFamily.fromString(text(v));
		v = data.get(KEY_OUTPUT_TYPE);
		if (v instanceof OutputTypeReference) {
			a.outputType = (OutputTypeReference) v;
		} else if (v instanceof OutputType) {
			a.outputType = ((OutputType) v).createReference();
		} else {
			a.outputType = OutputTypeReference.fromString(text(v));
		}
		a.complete();
		return a;
	}

	/** Reads the configuration's settings; the toolchain is the configuration's toolchain kind. */
	public static ProjectAttributes createFrom(IConfiguration configuration) {
		ProjectAttributes a = new ProjectAttributes();
		if (configuration == null) {
			return a;
		}
		a.deviceId = configuration.getSetting(IConfiguration.SETTING_DEVICE);
		a.toolVersion = version(configuration.getSetting(IConfiguration.SETTING_TOOL_VERSION));
		IToolChain tc = configuration.getToolChain();
		a.toolChain = tc != null ? tc.getKind() : null;
		a.outputType = OutputTypeReference.fromString(configuration.getSetting(IConfiguration.SETTING_OUTPUT_TYPE));
		a.complete();
		return a;
	}

	/** Fills what can be derived: toolchain from the version, family from the device. */
	private void complete() {
		if (toolChain == null && toolVersion != null) {
			toolChain = toolVersion.toolChain;
		}
		if (deviceFamily == null && deviceId != null) {
			Device device = Device.getInstance(deviceId);
			if (device != null && device.getISAFamily() != null) {
				deviceFamily = device.getISAFamily().toCommonType();
			}
		}
	}

	private static Version version(String s) {
		Version v = Version.parse(s);
		return v == Version.ZERO ? null : v;
	}

	private static String text(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString().trim();
		return s.isEmpty() ? null : s;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ProjectAttributes)) {
			return false;
		}
		ProjectAttributes o = (ProjectAttributes) obj;
		return deviceFamily == o.deviceFamily && toolChain == o.toolChain
				&& Objects.equals(toolVersion, o.toolVersion) && Objects.equals(deviceId, o.deviceId)
				&& Objects.equals(outputType, o.outputType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceFamily, toolChain, toolVersion, deviceId, outputType);
	}

	@Override
	public String toString() {
		return "ProjectAttributes[device=" + deviceId + ", family=" + deviceFamily + ", toolChain=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ toolChain + ", toolVersion=" + toolVersion + ", outputType=" + outputType + ']'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
