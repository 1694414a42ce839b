/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): helpers over the stand-in project and device models. */
package com.ti.ccstudio.project.core.util;

import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/**
 * Reads device, code generation tool version, connection, linker command file and runtime library
 * settings from a managed-build configuration, often reached through
 * CTIProjectCoreUtils.activeConfiguration; many lookups give null when the configuration or
 * setting is missing. getCodegenVersion parses the tool version setting and, when asked for the
 * effective one, looks up an installed version through the configuration's device, falling back to
 * the named version or null as the flags choose. getConnection prefers the stored setting over the
 * device's first connection, and setConnection saves the project description afterwards,
 * rethrowing a CoreException as IllegalStateException.
 */
public final class ProjectCoreUtils {
	public static final String CCS_NATURE_ID = "com.ti.ccstudio.core.ccsnature";

	private ProjectCoreUtils() {
	}

	public static boolean isCCSProject(IProject project) {
		try {
			return project != null && project.isOpen() && project.hasNature(CCS_NATURE_ID);
		} catch (CoreException x) {
			return false;
		}
	}

	public static IResource adaptToIResource(IAdaptable adaptable) {
		return Adapters.adapt(adaptable, IResource.class);
	}

	public static Device getDevice(IConfiguration configuration) {
		String id = configuration == null ? null : configuration.getSetting(IConfiguration.SETTING_DEVICE);
		return id == null ? null : Device.getInstance(id);
	}

	private static IOption findOption(ITool tool, int valueType) {
		if (tool != null) {
			for (IOption option : tool.getOptions()) {
				try {
					if (option.getValueType() == valueType) {
						return option;
					}
				} catch (BuildException x) {
					// not of that type
				}
			}
		}
		return null;
	}

	public static IOption getIncludePathOption(ITool tool) {
		return findOption(tool, IOption.INCLUDE_PATH);
	}

	public static IOption getDefinedSymbolsOption(ITool tool) {
		return findOption(tool, IOption.PREPROCESSOR_SYMBOLS);
	}

	public static IOption getOutputFileOption(ITool tool) {
		for (IOption option : tool.getOptions()) {
			if (option.getId().endsWith(".OUTPUT_FILE")) {
				return option;
			}
		}
		return null;
	}

	public static ISAFamily getISAFamily(IProject project) {
		return getISAFamily(CTIProjectCoreUtils.activeConfiguration(project));
	}

	public static ISAFamily getISAFamily(IConfiguration configuration) {
		Device device = getDevice(configuration);
		return device == null ? null : device.getISAFamily();
	}

	/** The code generation tools version that the configuration's build uses, or null when none is installed. */
	public static Version getCodegenVersion(IConfiguration configuration) {
		return getCodegenVersion(configuration, true, true);
	}

	/** The configuration's version: the effective (installed) one, or the one its settings name. */
	public static Version getCodegenVersion(IConfiguration configuration, boolean effective) {
		return getCodegenVersion(configuration, effective, false);
	}

	/**
	 * The configuration's version. Effective: the installed version that a build uses for the one its
	 * settings name; when none is installed, null if nullIfNotInstalled, else the named one.
	 */
	public static Version getCodegenVersion(IConfiguration configuration, boolean effective, boolean nullIfNotInstalled) {
		if (configuration == null) {
			return null;
		}
		Version version = Version.parse(configuration.getSetting(IConfiguration.SETTING_TOOL_VERSION));
		if (version == Version.ZERO) {
			return nullIfNotInstalled ? null : version;
		}
		if (!effective) {
			return version;
		}
		Device device = getDevice(configuration);
		Version installed = device == null ? null
				: CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, version);
		return installed != null ? installed : nullIfNotInstalled ? null : version;
	}

	public static boolean isUsingTIToolChain(IConfiguration configuration) {
		return configuration.getToolChain().getKind() == ICommonTypes.ToolChain.TI;
	}

	public static ITool getLinkerTool(IToolChain toolChain) {
		return CTIProjectCoreUtils.getLinkerTool(toolChain);
	}

	public static ITool getTICompilerTool(IToolChain toolChain) {
		return toolChain != null && toolChain.getKind() == ICommonTypes.ToolChain.TI
				? CTIProjectCoreUtils.getCompilerTool(toolChain) : null;
	}

	public static IPath getLinkerCommandFile(IConfiguration configuration) {
		String path = configuration.getSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE);
		return path == null ? null : IPath.fromPortableString(path);
	}

	public static IPath getRuntimeSupportLibrary(IConfiguration configuration) {
		String path = configuration.getSetting(IConfiguration.SETTING_RUNTIME_LIBRARY);
		return path == null ? null : IPath.fromPortableString(path);
	}

	/** COFF output needs a TI tool chain of a family and version that still make it; ELF is always there. */
	public static boolean supportsOutputFormat(ISAFamily family, Version version, OutputFormat format) {
		if (format != OutputFormat.COFF) {
			return true;
		}
		return version != null && version.toolChain == ICommonTypes.ToolChain.TI && family.supportsCoff(version);
	}

	/** Automatic runtime library selection: TI tools from the family's first version that offers it. */
	public static boolean supportsAutoRts(ISAFamily family, Version version) {
		return version != null && version.toolChain == ICommonTypes.ToolChain.TI && family.supportsAutoRts(version);
	}

	/** Built: the active configuration's artifact exists and the project has no error markers. */
	public static boolean isProjectBuilt(IProject project) throws CoreException {
		IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(project);
		return artifact != null && artifact.toFile().isFile()
				&& project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR;
	}

	/** The connections of the active configuration's device. */
	public static SetupItem[] getAvailableConnections(IProject project) {
		Device device = getDevice(CTIProjectCoreUtils.activeConfiguration(project));
		if (device == null) {
			return new SetupItem[0];
		}
		List<String> names = device.getConnections();
		SetupItem[] items = new SetupItem[names.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new SetupItem(names.get(i));
		}
		return items;
	}

	/** The connection stored in the active configuration, else the device's first (default) one. */
	public static SetupItem getConnection(IProject project) {
		IConfiguration configuration = CTIProjectCoreUtils.activeConfiguration(project);
		String name = configuration == null ? null : configuration.getSetting(IConfiguration.SETTING_CONNECTION);
		if (name != null) {
			return new SetupItem(name);
		}
		SetupItem[] available = getAvailableConnections(project);
		return available.length > 0 ? available[0] : null;
	}

	public static void setConnection(IProject project, SetupItem connection) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		IConfiguration configuration = CTIProjectCoreUtils.activeConfiguration(project);
		if (configuration == null) {
			return;
		}
		configuration.setSetting(IConfiguration.SETTING_CONNECTION, connection.name);
		try {
			CoreModel.getDefault().setProjectDescription(project, description);
		} catch (CoreException x) {
			throw new IllegalStateException(x);
		}
	}
}
