/*
 * Project property page for general settings that warns, on OK or Apply, when the device family or
 * toolchain chosen in the page viewer differs from the project's current one, and then lets the
 * base page save. The nested Node puts the page into the property tree under a fixed id.
 * createDuplicateProject builds a new project from the wizard user data. It copies user-defined
 * path variables, copies or links the project's build-included resources that are not device
 * defaults, and passes on non-default include paths and symbols as compiler options.
 * generateNewProjectName gives a free workspace name that is used both in the warning text and for
 * the duplicate.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.BasePropertyNode;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

/**
 * Property's General settings page.
 * 
 */
@SuppressWarnings("restriction")
public class GeneralSettingsPage extends ConfigurationPropertiesPage {

	/**
	 * Property-tree node whose constructor creates the page for the given project.
	 */
	public static class Node extends BasePropertyNode {

		public Node(IProject project) {
			super("com.ti.ccstudio.project.ui.properties.general"); //$NON-NLS-1$
			setPage(new GeneralSettingsPage(project));
		}

		@SuppressWarnings("nls")
		@Override
		public String getLabel() {
			return "01";
		}

	}

	/**
	 * Private, so in this code the page is only created through Node.
	 */
	private GeneralSettingsPage(IProject project) {
		super(project);
		setTitle(ProjectUIMessages.generalSettingsPage_title);
	}

	@Override
	public String getTitle() {
		// The title is composed dynamically from the base title, overriding the value stored by
		// setTitle in the constructor.
		return DynamicPropertiesPageManager.INSTANCE
				.composeDynamicPageTitle(ProjectUIMessages.generalSettingsPage_title);
	}

	@Override
	public ProjectAttributes getProjectAttributes() {
		// Returns null when the viewer holds no user data; otherwise the attributes are built from
		// that map.
		Map<String, Object> wiztoolData = pageViewer.getUserData();
		if (wiztoolData == null) {
			return null;
		}
		return ProjectAttributes.createFrom(wiztoolData);
	}

	@Override
	public boolean performOk() {
		// Any device family or toolchain warning is shown before the base page saves.
		if (!validateBeforeSave()) {
			return false;
		}
		return super.performOk();
	}

	@Override
	public void performApply() {
		if (!validateBeforeSave()) {
			return;
		}
		super.performApply();
	}

	/**
	 * Checks only when the page is for a project. The toolchain is compared only when the device
	 * family is unchanged, so at most one warning appears. The dialog is informational: every path
	 * returns true, so saving continues after it closes.
	 */
	private boolean validateBeforeSave() {
		if (isForProject()) {
			ICommonTypes.DeviceFamily oldDeviceFamily = CTIProjectCoreUtils
					.getToolChainPropertyProvider(getProject())
					.getDeviceFamily();
			ICommonTypes.DeviceFamily newDeviceFamily = getProjectAttributes().deviceFamily;
			if (newDeviceFamily != oldDeviceFamily) {
				// Switching device family, warn the user.
				String newProjectName = generateNewProjectName(getProject(),
						newDeviceFamily);
				String msg = NLS
						.bind(CommonProjectUIMessages.configurationPropertiesPage_msg_changedDeviceFamily,
								new Object[] { oldDeviceFamily.name(),
										newDeviceFamily.name(), newProjectName });
				MessageDialog.openWarning(getShell(),
						CommonUIMessages.messageBox_warningTitle, msg);
			} else {
				// Could be switching toolchain
				IConfiguration oldConfig = getSelectedConfiguration();
				ICommonTypes.ToolChain oldToolChain = CTIProjectCoreUtils
						.getToolChain(oldConfig);
				ICommonTypes.ToolChain newToolChain = getProjectAttributes().toolChain;
				if (oldToolChain != newToolChain) {
					String newConfigurationName = generateNewConfigurationName(
							oldConfig, newToolChain);
					String msg = NLS
							.bind(CommonProjectUIMessages.configurationPropertiesPage_msg_changedToolchain,
									new Object[] { oldToolChain.name(),
											newToolChain.name(),
											newConfigurationName });
					MessageDialog.openWarning(getShell(),
							CommonUIMessages.messageBox_warningTitle, msg);
				}
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	@Override
	protected void createDuplicateProject(
			final ICConfigurationDescription cConfigDesc) {
		// The new device and settings come from the wizard user data. The old configuration
		// supplies the device defaults, the build exclusions and the compiler options to carry
		// over. A CoreException is logged and not rethrown, so the duplicate may not be created.
		Map<String, Object> wizUserData = pageViewer.getUserData();
		ProjectAttributes projectAttributes = getProjectAttributes();

		try {
			final IConfiguration oldConfiguration = ManagedBuildManager
					.getConfigurationForDescription(cConfigDesc);
			// Create a new project replicating all the current project
			// settings.
			Device oldDevice = ProjectCoreUtils.getDevice(oldConfiguration);
			ProjectAttributes oldProjectAttributes = ProjectAttributes
					.createFrom(oldConfiguration);

			String newProjectName = generateNewProjectName(getProject(),
					projectAttributes.deviceFamily);
			// Provide the selected device to the project creator
			Device newProjectDevice = CCSInitializerCommand
					.getDevice(wizUserData);
			ProjectCreator.CCSProjectCreationCommand cmd = new ProjectCreator.CCSProjectCreationCommand(
					newProjectName, newProjectDevice);
			cmd.setData(wizUserData);
			// The new project gets a single configuration named after the one being duplicated.
			cmd.configurationNames = new LinkedHashSet<String>(
					Arrays.asList(cConfigDesc.getName()));

			// Store path variables in new project
			IPathVariableManager oldPathVariables = getProject()
					.getPathVariableManager();
			// Only user-defined variables are carried over, using the path part of each URI, so
			// linked resources that refer to them still resolve.
			for (String pathVariableName : oldPathVariables
					.getPathVariableNames()) {
				if (oldPathVariables.isUserDefined(pathVariableName)) {
					URI uri = oldPathVariables.getURIValue(pathVariableName);
					cmd.definePathVariable(pathVariableName, uri.getPath(),
							true);
				}
			}

			// Traverse the resources of the old configuration and replicate
			// them in the new one, while also collecting files to copy/link.
			getProject().accept(new IResourceVisitor() {

				@Override
				public boolean visit(IResource resource) throws CoreException {
					// Returning true descends into a resource's children and false skips them. The
					// project root must return true or nothing would be visited.
					if (resource == getProject()) {
						// visit children
						return true;
					}

					// Names beginning with a dot, and anything named targetConfigs, are left out
					// together with their contents.
					if (resource.getName().startsWith(".") //$NON-NLS-1$
							|| resource.getName().equals("targetConfigs")) { //$NON-NLS-1$
						// Skip resource
						return false;
					}

					if (CTIProjectCoreUtils.isGeneratedResource(resource)) {
						// Skip generated resources
						return false;
					}

					if (CTIProjectCoreUtils.isExcludedFromBuild(resource,
							oldConfiguration)) {
						// Skip resources excluded from the build
						return false;
					}

					// For top-level resources the target directory stays null; otherwise it is the
					// parent's project-relative path. A linked, non-virtual folder is linked as a
					// whole and not descended into. Other folders, including virtual ones, are
					// descended into so their files are handled one by one.
					if (resource instanceof IFolder) {
						IPath targetDirectoryPath = null;
						if (resource.getParent() != getProject()) {
							targetDirectoryPath = resource.getParent()
									.getProjectRelativePath();
						}
						if (resource.isLinked() && !resource.isVirtual()) {
							cmd.linkFile(resource.getRawLocationURI(),
									targetDirectoryPath, null);
							// Skip resource
							return false;
						}
						// visit children
						return true;
					}

					// Exclude linker command file if the device's default
					// linker command file
					IPath defaultLinkerCmdFile = oldDevice
							.getDefaultLinkerCommandFile(oldProjectAttributes);
					// Matching is by file name only, so a file with the default linker command
					// file's name is skipped in any folder.
					if ((defaultLinkerCmdFile != null)
							&& defaultLinkerCmdFile.lastSegment().equals(
									resource.getName())) {
						// Skip resource
						return false;
					}

					// Exclude files whose defaults are those present in FileToCopyDirective
					// objects of the device.
					Set<ACPUProperties.FileToCopyDirective> ftcds = oldDevice
							.getFilesToCopyDirective(oldProjectAttributes);
					// Also matched by last segment only; a null set excludes nothing.
					if (ftcds != null) {
						for (ACPUProperties.FileToCopyDirective ftcd : ftcds) {
							if (ftcd.path.lastSegment()
									.equals(resource.getName())) {
								// Skip resource
								return false;
							}
						}
					}

					IPath targetDirectoryPath = null;
					boolean createVirtualFolders = false;
					// When the parent folder is virtual, createVirtualFolders is set and passed to
					// linkFile.
					if (resource.getParent() != getProject()) {
						targetDirectoryPath = resource.getParent()
								.getProjectRelativePath();
						if (resource.getParent().isVirtual()) {
							createVirtualFolders = true;
						}
					}

					// Linked files keep their raw location URI, which leaves path-variable
					// references unresolved. Plain files are copied from their resolved location.
					if (resource.isLinked()) {
						cmd.linkFile(resource.getRawLocationURI(),
								targetDirectoryPath, createVirtualFolders,
								null);
					} else {
						cmd.copyFile(resource.getLocationURI(),
								targetDirectoryPath, null);
					}
					// Skip children, if any
					return false;
				}
			});

			// Add some relevant compiler options we can extract from the
			// property pages. In particular we don't add options that match
			// the default values
			ITool ccTool = CTIProjectCoreUtils.getCompilerTool(oldConfiguration
					.getToolChain());
			// Without a compiler tool, no compiler options are passed to the new project.
			if (ccTool != null) {
				// Only add the include paths and macro defines that differ
				// from the defaults
				Map<IOption, Set<String>> options = CCSConfigurationInitializer
						.getDefaultBuildSettings(ccTool);
				StringBuilder compilerOpts = new StringBuilder();

				IOption incOption = ProjectCoreUtils.getIncludePathOption(ccTool);
				if (incOption != null) {
					// If the defaults have no entry for the option, defaultIncPaths is null and
					// every path counts as non-default.
					Set<String> defaultIncPaths = options.get(incOption);
					@SuppressWarnings("unchecked")
					List<String> incPaths = (List<String>) incOption
							.getValue();
					// Each path is unquoted before the comparison. Paths under the CCS_BASE_ROOT
					// reference for the ISA family are dropped. Locale.ENGLISH keeps the
					// lower-casing independent of the user's locale. A kept path inc/a is appended
					// as ` -I"inc/a"`.
					for (String incPathString : incPaths) {
						incPathString = CTIProjectCoreUtils
								.unquote(incPathString);
						// Ignore value if it begins with the CCS_BASE_ROOT
						// macro reference for the ISA family, or if it is part
						// of the default include value for the option.
						if (!incPathString
								.startsWith(CTIProjectCoreUtils
										.createMacroRef(
												"CCS_BASE_ROOT", oldDevice.getISAFamily().toCommonType().name().toLowerCase(Locale.ENGLISH), false)) && //$NON-NLS-1$
								(defaultIncPaths == null || !defaultIncPaths
										.contains(incPathString))) {
							// Include option value as it is not a default
							// value nor a default value dependent one
							compilerOpts.append(" -I\"").append(CTIProjectCoreUtils.unquote(incPathString)).append('"'); //$NON-NLS-1$
						}
					}
				}
				IOption definedSymbolsOpt = ProjectCoreUtils.getDefinedSymbolsOption(ccTool);
				if (definedSymbolsOpt != null) {
					Set<String> defaultSymbols = options
							.get(definedSymbolsOpt);
					@SuppressWarnings("unchecked")
					List<String> symbols = (List<String>) definedSymbolsOpt
							.getValue();
					// Symbols are compared as stored, without unquoting; DEBUG=1 becomes "
					// -DDEBUG=1".
					for (String symbol : symbols) {
						if (defaultSymbols == null
								|| !defaultSymbols.contains(symbol)) {
							compilerOpts.append(" -D").append(symbol); //$NON-NLS-1$
						}
					}
				}
				// Each piece starts with a space; options are set only if at least one was added.
				if (compilerOpts.length() != 0) {
					cmd.setCompilerBuildOptions(compilerOpts.toString());
				}
			}

			IProject newProject = ProjectCreator.INSTANCE.createCCSProject(cmd, null);
			// The new project is selected and revealed in the active window only if it was
			// actually created.
			if (newProject != null && newProject.exists()) {
				CommonUIUtil.selectAndReveal(newProject, PlatformUI
						.getWorkbench().getActiveWorkbenchWindow());
			}

		} catch (CoreException cx) {
			ProjectUIPlugin.log(cx);
		}
	}

	/**
	 * Example with old family OLD and new NEW: "blink" becomes "blink__NEW", and "blink__OLD(2)"
	 * matches the pattern, giving group "blink" and then "blink__NEW". \Q…\E makes the family name
	 * a literal in the regex.
	 */
	@SuppressWarnings({ "restriction", "nls" })
	private String generateNewProjectName(IProject project,
			ICommonTypes.DeviceFamily newDeviceFamily) {
		String projectName = project.getName();
		String baseNewProjectName = projectName + "__" + newDeviceFamily; //$NON-NLS-1$
		ICommonTypes.DeviceFamily oldDeviceFamily = ProjectCoreUtils.getISAFamily(project)
				.toCommonType();
		Pattern p = Pattern.compile(MessageFormat.format(
				"(.*)__\\Q{0}\\E(?:\\(\\d+\\))?", oldDeviceFamily));
		Matcher pm = p.matcher(projectName);
		if (pm.matches()) {
			// Existing project name already follows pattern, remove the device
			// family and any suffix in parentheses.
			baseNewProjectName = pm.group(1);
			// A name such as "blink__NEW__OLD" gives group "blink__NEW", which is kept without
			// adding the family twice.
			if (!baseNewProjectName.endsWith("__" + newDeviceFamily)) {
				baseNewProjectName += "__" + newDeviceFamily;
			}
		}
		String newProjectName = baseNewProjectName;
		// The pre-increment makes the first retry "(2)"; the loop continues with (3), (4) and so
		// on until no workspace project has the name.
		int suffix = 1;
		while (ResourcesPlugin.getWorkspace().getRoot().getProject(newProjectName)
				.exists()) {
			// Project with new device family's name already exists. The name
			// and device family combination must be non-existent to be valid.
			newProjectName = baseNewProjectName + '(' + (++suffix) + ')';
		}
		return newProjectName;
	}
}
