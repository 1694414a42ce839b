/* Stand-in for the IDE's common project core (com.ti.common.project.core): helpers over the stand-in project model. */
package com.ti.common.project.core.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;

public final class CTIProjectCoreUtils {
	/** Configuration setting: project-relative paths, comma separated, that the build leaves out. */
	public static final String SETTING_EXCLUDED_FROM_BUILD = "excludedFromBuild";
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}:]+)\\}");

	/** Gives the device family of a project's tool chain. */
	public interface IToolChainPropertyProvider {
		ICommonTypes.DeviceFamily getDeviceFamily();
	}

	private CTIProjectCoreUtils() {
	}

	/** The active configuration of the project; null when it has none. */
	public static IConfiguration activeConfiguration(IProject project) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		return description == null || description.getActiveConfiguration() == null ? null
				: ManagedBuildManager.getConfigurationForDescription(description.getActiveConfiguration());
	}

	/** The absolute location of the active configuration's build artifact; null when there is none. */
	public static IPath getBuildArtifactLocation(IProject project) {
		IConfiguration configuration = activeConfiguration(project);
		return configuration == null ? null : getBuildArtifactLocation(configuration);
	}

	/** The configuration's artifact: in its output location (default its build folder), named after the project. */
	public static IPath getBuildArtifactLocation(IConfiguration configuration) {
		String output = configuration.getSetting(IConfiguration.SETTING_OUTPUT_LOCATION);
		IPath folder = getBuildDirectory(configuration);
		if (output != null && !output.isEmpty()) {
			IPath path = IPath.fromOSString(output);
			folder = path.isAbsolute() ? path : configuration.getOwner().getProject().getLocation().append(path);
		}
		boolean library = getOutputType(configuration).isSubTypeOf(OutputType.STATIC_LIBRARY);
		return folder.append(configuration.getArtifactName() + (library ? ".lib" : ".out"));
	}

	public static IToolChainPropertyProvider getToolChainPropertyProvider(IProject project) {
		return () -> {
			IConfiguration configuration = activeConfiguration(project);
			Device device = configuration == null ? null : ProjectCoreUtils.getDevice(configuration);
			return device == null ? null : device.getISAFamily().toCommonType();
		};
	}

	public static ICommonTypes.ToolChain getToolChain(IConfiguration configuration) {
		return configuration.getToolChain().getKind();
	}

	/** Derived resources and the configurations' build folders are made by the build. */
	public static boolean isGeneratedResource(IResource resource) {
		if (resource.isDerived(IResource.CHECK_ANCESTORS)) {
			return true;
		}
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(resource.getProject(), false);
		IPath path = resource.getProjectRelativePath();
		return description != null && path.segmentCount() > 0
				&& description.getConfigurationByName(path.segment(0)) != null;
	}

	public static boolean isExcludedFromBuild(IResource resource, IConfiguration configuration) {
		String excluded = configuration.getSetting(SETTING_EXCLUDED_FROM_BUILD);
		if (excluded == null) {
			return false;
		}
		IPath path = resource.getProjectRelativePath();
		for (String entry : excluded.split(",")) {
			if (!entry.isBlank() && IPath.fromPortableString(entry.trim()).isPrefixOf(path)) {
				return true;
			}
		}
		return false;
	}

	private static ITool findTool(IToolChain toolChain, String baseSuffix) {
		if (toolChain == null) {
			return null;
		}
		for (ITool tool : toolChain.getTools()) {
			if (getRootSuperClass(tool).getId().endsWith(baseSuffix)) {
				return tool;
			}
		}
		return null;
	}

	public static ITool getCompilerTool(IToolChain toolChain) {
		return findTool(toolChain, "baseCompilerTool");
	}

	public static ITool getLinkerTool(IToolChain toolChain) {
		return findTool(toolChain, "baseLinkerTool");
	}

	public static String unquote(String text) {
		if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** A reference to the macro, followed by the argument as a sub-folder: ${CCS_BASE_ROOT}/msp430. */
	public static String createMacroRef(String name, String argument, boolean isReferenced) {
		return createMacroRef(name, isReferenced) + (argument != null ? "/" + argument : "");
	}

	public static String createMacroRef(String name, boolean isReferenced) {
		return "${" + name + "}";
	}

	public static IConfiguration getConfiguration(ITool tool) {
		return tool.getParent().getParent();
	}

	/** The configuration's build folder: the folder of its name in the project. */
	public static IPath getBuildDirectory(IConfiguration configuration) {
		return configuration.getOwner().getProject().getLocation().append(configuration.getName());
	}

	public static ITool getRootSuperClass(ITool tool) {
		ITool root = tool;
		while (root.getSuperClass() != null) {
			root = root.getSuperClass();
		}
		return root;
	}

	/**
	 * Replaces ${NAME} references by the configuration's, the project's and the workspace's build
	 * variables and the built-in ones (ProjName, ProjDirPath, PROJECT_ROOT, ConfigName,
	 * CG_TOOL_ROOT, CCS_BASE_ROOT); unknown references stay as they are.
	 */
	public static String expandMacros(String text, IConfiguration configuration) throws CoreException {
		if (text == null) {
			return null;
		}
		Matcher m = MACRO.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = macroValue(m.group(1), configuration);
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String macroValue(String name, IConfiguration configuration) {
		IProject project = configuration.getOwner().getProject();
		switch (name) {
		case "ProjName":
			return project.getName();
		case "ProjDirPath":
		case "PROJECT_ROOT":
			return project.getLocation().toOSString();
		case "ConfigName":
			return configuration.getName();
		case "CG_TOOL_ROOT":
			Device device = ProjectCoreUtils.getDevice(configuration);
			Version version = ProjectCoreUtils.getCodegenVersion(configuration);
			CodegenToolDescriptor tool = device == null || version == null ? null
					: CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(device.getISAFamily(), version);
			return tool == null ? null : tool.getLocation().toOSString();
		case "CCS_BASE_ROOT":
			return CodegenToolDiscoveryManager.INSTANCE.getToolsFolder().toOSString();
		default:
			for (Map<String, String> variables : List.of(configuration.getBuildVariables(),
					CoreModel.getDefault().getProjectDescription(project, false).getBuildVariables(),
					BuildMacroProvider.getDefault().getWorkspaceVariables())) {
				if (variables.containsKey(name)) {
					return variables.get(name);
				}
			}
			return null;
		}
	}

	/** Gives the option the values (a list option) and, when save is set, saves the project's description. */
	public static void setBuildOption(ITool tool, IOption option, List<String> values, boolean save) throws BuildException {
		tool.setOption(tool, option, values.toArray(new String[0]));
		if (save) {
			IProject project = getConfiguration(tool).getOwner().getProject();
			try {
				CoreModel.getDefault().setProjectDescription(project, getConfiguration(tool).getConfigurationDescription().getProjectDescription());
			} catch (CoreException x) {
				throw new BuildException(x.getMessage());
			}
		}
	}

	public static IPath asPath(IPath path) {
		return path;
	}

	public static OutputTypeReference getOutputType(IConfiguration configuration) {
		OutputTypeReference reference = OutputTypeReference.fromString(configuration.getSetting(IConfiguration.SETTING_OUTPUT_TYPE));
		return reference != null ? reference : OutputType.EXECUTABLE.createReference();
	}

	public static Endianness getEndianness(IConfiguration configuration) {
		return Endianness.fromString(configuration.getSetting(IConfiguration.SETTING_ENDIANNESS));
	}

	public static OutputFormat getOutputFormat(IConfiguration configuration) {
		return OutputFormat.fromString(configuration.getSetting(IConfiguration.SETTING_OUTPUT_FORMAT));
	}
}
