/*
 * Stand-in for the IDE's project core services (com.ti.ccstudio.project.core.services): creation of
 * CCS projects (Eclipse project with the CCS nature, stand-in CDT description, copied and linked
 * files, path and build variables, slave projects for the other CPUs of the device).
 */
package com.ti.ccstudio.project.core.services;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ti.ccstudio.devicemodel.ACPUProperties;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public final class ProjectCreator {
	public static final ProjectCreator INSTANCE = new ProjectCreator();

	/** Configurations a project gets when the command names none; the first is the active one. */
	public static final List<String> DEFAULT_CONFIGURATIONS = List.of("Debug", "Release");
	/** defineBuildVariable context of a configuration-level variable (others are project-level). */
	public static final int CONTEXT_CONFIGURATION = 3;

	private ProjectCreator() {
	}

	/**
	 * What to create. The spec-file constructor reads a java.util.Properties file: {@code name},
	 * {@code device} (id or name; the constructor's device wins when not null), {@code files} (comma
	 * list of files or folders relative to the spec file's folder, copied into the project at the same
	 * relative place), optional {@code toolChain}, {@code toolVersion}, {@code outputType},
	 * {@code compilerOptions} ({@code -I"dir"}, {@code -DNAME}).
	 */
	public static class CCSProjectCreationCommand {
		public String name;
		/** Project folder; null = in the workspace. */
		public IPath location;
		public final Device device;
		public Version toolVersion;
		/** Toolchain of the project's configurations; initially the device's default. */
		public ToolChain toolChain;
		public OutputTypeReference outputType;
		public Endianness endianness;
		public OutputFormat outputFormat;
		/** Wizard component flags (0x2 name read-only, 0x4 output type locked, 0x10 location locked). */
		public int wizardFlags;
		/** Configurations to create, the first active; null or empty = Debug and Release. */
		public Set<String> configurationNames;

		private IPath linkerCommandFile;
		private boolean linkerCommandFileUserSpecified;
		private IPath runtimeSupportLibrary;
		private boolean runtimeSupportLibraryUserSpecified;
		private String compilerBuildOptions;
		private String specProblem;
		private final List<String[]> pathVariables = new ArrayList<>();
		private final List<FileRequest> copies = new ArrayList<>();
		private final List<FileRequest> links = new ArrayList<>();
		private final List<Object[]> slaves = new ArrayList<>();
		private final List<String> referencedProjectNames = new ArrayList<>();
		private final List<String[]> buildVariables = new ArrayList<>();
		private final Set<IFile> filesToOpen = new LinkedHashSet<>();

		public CCSProjectCreationCommand(String name, Device device) {
			this.name = name;
			this.device = device;
			this.toolChain = device != null ? device.getDefaultToolChain() : null;
		}

		public CCSProjectCreationCommand(File projectSpecFile, Device device) {
			Properties spec = new Properties();
			try (Reader in = Files.newBufferedReader(projectSpecFile.toPath(), StandardCharsets.UTF_8)) {
				spec.load(in);
			} catch (IOException | RuntimeException x) {
				specProblem = "Cannot read the project spec file " + projectSpecFile + ": " + x;
			}
			String deviceName = spec.getProperty("device");
			this.device = device != null ? device : deviceName == null ? null : Device.getInstance(deviceName.trim());
			String fileName = projectSpecFile.getName();
			this.name = spec.getProperty("name", fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName).trim();
			ToolChain specToolChain = ToolChain.fromString(spec.getProperty("toolChain"));
			this.toolChain = specToolChain != null ? specToolChain : this.device != null ? this.device.getDefaultToolChain() : null;
			Version version = Version.parse(spec.getProperty("toolVersion"), toolChain != null ? toolChain : ToolChain.TI);
			this.toolVersion = version == Version.ZERO ? null : version;
			this.outputType = OutputTypeReference.fromString(spec.getProperty("outputType"));
			this.compilerBuildOptions = spec.getProperty("compilerOptions");
			File folder = projectSpecFile.getAbsoluteFile().getParentFile();
			for (String entry : spec.getProperty("files", "").split(",")) {
				if (!entry.isBlank()) {
					IPath relative = IPath.fromPortableString(entry.trim().replace('\\', '/'));
					boolean inside = !relative.isAbsolute() && !List.of(relative.segments()).contains("..");
					File file = relative.isAbsolute() ? relative.toFile() : new File(folder, relative.toString());
					copyFile(file.toURI(), inside && relative.segmentCount() > 1 ? relative.removeLastSegments(1) : null, null);
				}
			}
		}

		/** Takes toolchain, tool version and output type from wizard user data (ProjectAttributes keys). */
		public void setData(Map<String, Object> data) {
			ProjectAttributes attributes = ProjectAttributes.createFrom(data);
			if (attributes.toolChain != null) {
				toolChain = attributes.toolChain;
			}
			if (attributes.toolVersion != null) {
				toolVersion = attributes.toolVersion;
			}
			if (attributes.outputType != null) {
				outputType = attributes.outputType;
			}
		}

		/** A project path variable (value: a file system path); overwrite = replace one already defined. */
		public void definePathVariable(String name, String value, boolean overwrite) {
			pathVariables.add(new String[] { name, value, Boolean.toString(overwrite) });
		}

		/** Links the file or folder into targetDir (project-relative, null = root), named newName (null = its own name). */
		public void linkFile(URI uri, IPath targetDir, String newName) {
			linkFile(uri, targetDir, false, newName);
		}

		/** As linkFile; missing folders of targetDir are made virtual when createVirtualFolders. */
		public void linkFile(URI uri, IPath targetDir, boolean createVirtualFolders, String newName) {
			links.add(new FileRequest(uri, targetDir, newName, createVirtualFolders));
		}

		/** Copies the file or folder tree into targetDir (project-relative, null = root), named newName (null = its own name). */
		public void copyFile(URI uri, IPath targetDir, String newName) {
			copies.add(new FileRequest(uri, targetDir, newName, false));
		}

		/** Compiler flags: -I"dir", -Idir, --include_path=dir, -DNAME[=value], --define=NAME[=value]. */
		public void setCompilerBuildOptions(String options) {
			compilerBuildOptions = options;
		}

		public IPath getLinkerCommandFile() {
			return linkerCommandFile;
		}

		public IPath getRuntimeSupportLibrary() {
			return runtimeSupportLibrary;
		}

		/** Path.EMPTY = none; a value not user specified is replaced by the device default. */
		public void setLinkerCommandFile(IPath path, boolean userSpecified) {
			linkerCommandFile = path;
			linkerCommandFileUserSpecified = userSpecified;
		}

		/** Path.EMPTY = none, Device.LIB_C = automatic; a value not user specified is replaced by the device default. */
		public void setRuntimeSupportLibrary(IPath path, boolean userSpecified) {
			runtimeSupportLibrary = path;
			runtimeSupportLibraryUserSpecified = userSpecified;
		}

		/**
		 * Also creates, after this project, one for the directive's slave CPU. Its name is the project
		 * name given next to addReferencedProjectName (as the new-project wizard does).
		 */
		public void createSlaveProject(ACPUProperties.SlaveProjectDirective directive) {
			slaves.add(new Object[] { directive, referencedProjectNames.size() });
		}

		public void addReferencedProjectName(String projectName) {
			referencedProjectNames.add(projectName);
		}

		/**
		 * A build variable: context 3 (configuration) puts it into the configuration named
		 * configurationName (null = every configuration), other contexts into the project. The
		 * value type is not used: every value is text.
		 */
		public void defineBuildVariable(String name, String value, int valueType, int context, String configurationName) {
			buildVariables.add(new String[] { name, value, Integer.toString(context), configurationName });
		}

		/** After creation: the copied files named main.*, else the first copied source file. */
		public Set<IFile> getFilesToOpen() {
			return filesToOpen;
		}
	}

	private static final class FileRequest {
		final URI uri;
		final IPath targetDir;
		final String newName;
		final boolean virtualFolders;

		FileRequest(URI uri, IPath targetDir, String newName, boolean virtualFolders) {
			this.uri = uri;
			this.targetDir = targetDir;
			this.newName = newName;
			this.virtualFolders = virtualFolders;
		}
	}

	/** The statuses of one project's creation; an error makes the creation roll back. */
	private static final class Report {
		final CommonServiceCallback callback;
		boolean error;

		Report(CommonServiceCallback callback) {
			this.callback = callback;
		}

		void add(int severity, String message) {
			error |= severity == IStatus.ERROR;
			callback.report(new Status(severity, StubsPlugin.PLUGIN_ID, message));
		}
	}

	/**
	 * Creates the project; errors are reported as CoreException (null when the project was not made),
	 * warnings are logged. The second argument is a progress monitor.
	 */
	public IProject createCCSProject(CCSProjectCreationCommand cmd, IProgressMonitor monitor) throws CoreException {
		CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
		IProject project = createCCSProject(cmd, callback, monitor);
		if (project == null && !callback.issues.isEmpty()) {
			throw new CoreException(callback.getMultiStatus());
		}
		if (!callback.issues.isEmpty()) {
			StubsPlugin.getDefault().getLog().log(callback.getMultiStatus());
		}
		return project;
	}

	/**
	 * Creates the project and its slave projects, reporting problems to the callback (may be null). On
	 * an error the project is not created (or deleted again) and null is returned.
	 */
	public IProject createCCSProject(CCSProjectCreationCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
			throws CoreException {
		CommonServiceCallback cb = callback != null ? callback : new CommonServiceCallback(IStatus.ERROR);
		List<IProject> created = new ArrayList<>();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.run(m -> {
			IProject project = create(cmd, new Report(cb), m);
			if (project == null) {
				return;
			}
			created.add(project);
			for (Object[] slave : cmd.slaves) {
				IProject slaveProject = createSlave(cmd, (ACPUProperties.SlaveProjectDirective) slave[0], (Integer) slave[1], cb, m);
				if (slaveProject != null) {
					created.add(slaveProject);
				}
			}
		}, workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		for (IProject project : created) {
			ProjectStateMonitor.INSTANCE.fireProjectCreated(CoreModel.getDefault().getProjectDescription(project, false));
		}
		return created.isEmpty() ? null : created.get(0);
	}

	private IProject createSlave(CCSProjectCreationCommand cmd, ACPUProperties.SlaveProjectDirective directive, int nameIndex,
			CommonServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		Device slaveDevice = cmd.device instanceof RealDevice
				? ((RealDevice) cmd.device).getTarget().findDeviceByCpuId(directive.slaveCpuId) : null;
		if (slaveDevice == null || slaveDevice == cmd.device) {
			callback.report(new Status(IStatus.WARNING, StubsPlugin.PLUGIN_ID,
					"No device for the slave CPU " + directive.slaveCpuId + " of " + cmd.device));
			return null;
		}
		String name = cmd.referencedProjectNames.get(nameIndex);
		CCSProjectCreationCommand slaveCmd = new CCSProjectCreationCommand(name, slaveDevice);
		slaveCmd.configurationNames = cmd.configurationNames;
		if (cmd.location != null) {
			slaveCmd.location = cmd.location.removeLastSegments(1).append(name);
		}
		return create(slaveCmd, new Report(callback), monitor);
	}

	private IProject create(CCSProjectCreationCommand cmd, Report report, IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		if (cmd.specProblem != null) {
			report.add(IStatus.ERROR, cmd.specProblem);
			return null;
		}
		IStatus nameStatus = workspace.validateName(cmd.name == null ? "" : cmd.name, IResource.PROJECT);
		if (!nameStatus.isOK()) {
			report.add(IStatus.ERROR, nameStatus.getMessage());
			return null;
		}
		if (cmd.device == null) {
			report.add(IStatus.ERROR, "No device given for the project " + cmd.name);
			return null;
		}
		IProject project = root.getProject(cmd.name);
		if (project.exists()) {
			report.add(IStatus.ERROR, "A project named " + cmd.name + " already exists");
			return null;
		}
		IPath location = cmd.location;
		if (location != null && location.equals(root.getLocation().append(cmd.name))) {
			location = null;
		}
		IStatus locationStatus = workspace.validateProjectLocation(project, location);
		if (!locationStatus.isOK()) {
			report.add(IStatus.ERROR, locationStatus.getMessage());
			return null;
		}
		boolean folderExisted = (location != null ? location : root.getLocation().append(cmd.name)).toFile().exists();
		IProjectDescription description = workspace.newProjectDescription(cmd.name);
		description.setLocation(location);
		try {
			project.create(description, monitor);
			project.open(monitor);
			description = project.getDescription();
			description.setNatureIds(new String[] { ProjectCoreUtils.CCS_NATURE_ID });
			description.setReferencedProjects(new LinkedHashSet<>(cmd.referencedProjectNames).stream()
					.map(root::getProject).toArray(IProject[]::new));
			project.setDescription(description, monitor);
			definePathVariables(project, cmd, report);
			List<IFile> copied = new ArrayList<>();
			for (FileRequest copy : cmd.copies) {
				copy(project, copy, IStatus.ERROR, copied, report, monitor);
			}
			for (FileRequest link : cmd.links) {
				link(project, link, report, monitor);
			}
			createDescription(project, cmd, copied, report, monitor);
			if (!report.error) {
				chooseFilesToOpen(cmd, copied);
				return project;
			}
		} catch (CoreException x) {
			report.add(IStatus.ERROR, "Cannot create the project " + cmd.name + ": " + x.getMessage());
		}
		if (project.exists()) {
			// the project's content is only deleted when its folder was made here
			project.delete(folderExisted ? IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE
					: IResource.ALWAYS_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
		}
		return null;
	}

	private static void definePathVariables(IProject project, CCSProjectCreationCommand cmd, Report report) {
		IPathVariableManager variables = project.getPathVariableManager();
		for (String[] variable : cmd.pathVariables) {
			if (!Boolean.parseBoolean(variable[2]) && variables.isDefined(variable[0])) {
				continue;
			}
			try {
				variables.setURIValue(variable[0], URIUtil.toURI(IPath.fromOSString(variable[1])));
			} catch (CoreException | RuntimeException x) {
				report.add(IStatus.WARNING, "Path variable " + variable[0] + " not defined: " + x.getMessage());
			}
		}
	}

	/** The folder at dir in the project (null or empty = the project), made with its missing parents. */
	private static IContainer folder(IProject project, IPath dir, boolean virtual, IProgressMonitor monitor) throws CoreException {
		if (dir == null || dir.makeRelative().isEmpty()) {
			return project;
		}
		IFolder folder = project.getFolder(dir.makeRelative());
		if (!folder.exists()) {
			folder(project, dir.makeRelative().removeLastSegments(1), virtual, monitor);
			folder.create(virtual ? IResource.VIRTUAL : IResource.NONE, true, monitor);
		}
		return folder;
	}

	private static void copy(IProject project, FileRequest request, int missingSeverity, List<IFile> copied, Report report,
			IProgressMonitor monitor) throws CoreException {
		IFileStore source = EFS.getStore(request.uri);
		IFileInfo info = source.fetchInfo();
		if (!info.exists()) {
			report.add(missingSeverity, "File to copy not found: " + URIUtil.toPath(request.uri));
			return;
		}
		IContainer folder = folder(project, request.targetDir, false, monitor);
		String name = request.newName != null ? request.newName : source.getName();
		IResource target = info.isDirectory() ? folder.getFolder(IPath.fromPortableString(name))
				: folder.getFile(IPath.fromPortableString(name));
		if (target.getLocationURI() == null) {
			report.add(IStatus.ERROR, "Cannot copy " + source.getName() + " into " + folder.getFullPath());
			return;
		}
		source.copy(EFS.getStore(target.getLocationURI()), EFS.OVERWRITE, monitor);
		target.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		target.accept(r -> {
			if (r instanceof IFile) {
				copied.add((IFile) r);
			}
			return true;
		});
	}

	private static void link(IProject project, FileRequest request, Report report, IProgressMonitor monitor) throws CoreException {
		URI resolved = project.getPathVariableManager().resolveURI(request.uri);
		IFileInfo info = null;
		try {
			info = resolved.isAbsolute() ? EFS.getStore(resolved).fetchInfo() : null;
		} catch (CoreException x) {
			// no file system for it: linked as a missing file
		}
		if (info == null || !info.exists()) {
			report.add(IStatus.WARNING, "Linked resource not found: " + request.uri);
		}
		IContainer folder = folder(project, request.targetDir, request.virtualFolders, monitor);
		String name = request.newName != null ? request.newName : IPath.fromPortableString(request.uri.getPath()).lastSegment();
		if (info != null && info.isDirectory()) {
			folder.getFolder(IPath.fromPortableString(name)).createLink(request.uri, IResource.ALLOW_MISSING_LOCAL, monitor);
		} else {
			folder.getFile(IPath.fromPortableString(name)).createLink(request.uri, IResource.ALLOW_MISSING_LOCAL, monitor);
		}
	}

	/** The project's CDT description: one configuration per name, with the command's settings. */
	private static void createDescription(IProject project, CCSProjectCreationCommand cmd, List<IFile> copied, Report report,
			IProgressMonitor monitor) throws CoreException {
		Device device = cmd.device;
		ToolChain toolChain = cmd.toolChain;
		if (toolChain == null) {
			toolChain = cmd.toolVersion != null && cmd.toolVersion != Version.ZERO ? cmd.toolVersion.toolChain
					: device.getDefaultToolChain();
		}
		if (toolChain == null) {
			toolChain = ToolChain.TI;
		}
		Version version = cmd.toolVersion == Version.ZERO ? null : cmd.toolVersion;
		if (version != null && version.toolChain != toolChain) {
			report.add(IStatus.WARNING, "The tool version " + version + " is not of the " + toolChain + " toolchain");
			version = null;
		}
		if (version == null) {
			version = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedToolVersion(device, toolChain);
			if (version == Version.ZERO) {
				version = null;
				report.add(IStatus.WARNING, "No " + toolChain + " code generation tools supporting " + device.getName()
						+ " are installed");
			}
		}
		ProjectAttributes attributes = new ProjectAttributes();
		attributes.deviceId = device.getId();
		attributes.deviceFamily = device.getISAFamily().toCommonType();
		attributes.toolChain = toolChain;
		attributes.toolVersion = version;
		attributes.outputType = cmd.outputType;

		// device files: the files to copy and the default linker command file
		Set<ACPUProperties.FileToCopyDirective> filesToCopy = device.getFilesToCopyDirective(attributes);
		if (filesToCopy != null) {
			for (ACPUProperties.FileToCopyDirective file : filesToCopy) {
				if (file.path.isAbsolute()) {
					copy(project, new FileRequest(URIUtil.toURI(file.path), null, null, false), IStatus.WARNING, copied, report, monitor);
				}
			}
		}
		// the chosen (else the default) linker command file is copied from the device's folder into the project
		IPath linkerCommandFile = cmd.linkerCommandFileUserSpecified ? cmd.linkerCommandFile
				: device.getDefaultLinkerCommandFile(attributes);
		IPath folder = device.getLinkerCommandFileLocation(attributes, null);
		IPath source = linkerCommandFile == null || linkerCommandFile.isEmpty() ? null
				: linkerCommandFile.isAbsolute() ? linkerCommandFile : folder.isEmpty() ? null : folder.append(linkerCommandFile);
		if (source != null && source.toFile().isFile()) {
			linkerCommandFile = IPath.fromPortableString(source.lastSegment());
			copy(project, new FileRequest(URIUtil.toURI(source), null, null, false), IStatus.WARNING, new ArrayList<>(), report,
					monitor);
		} else if (!cmd.linkerCommandFileUserSpecified) {
			linkerCommandFile = null;
		}
		IPath runtimeLibrary = cmd.runtimeSupportLibraryUserSpecified ? cmd.runtimeSupportLibrary : null;
		if (runtimeLibrary == null) {
			runtimeLibrary = device.getDefaultRuntimeSupportLibrary(attributes,
					ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), version));
		}
		Endianness endianness = cmd.endianness != null ? cmd.endianness : device.getDefaultEndianness();
		OutputFormat outputFormat = cmd.outputFormat != null ? cmd.outputFormat : device.getDefaultOutputFormat();
		List<String> includes = new ArrayList<>();
		List<String> defines = new ArrayList<>();
		for (String ignored : parseCompilerOptions(cmd.compilerBuildOptions, includes, defines)) {
			report.add(IStatus.WARNING, "Compiler option ignored: " + ignored);
		}

		ICProjectDescription description = CoreModel.getDefault().createProjectDescription(project);
		Collection<String> names = cmd.configurationNames == null || cmd.configurationNames.isEmpty()
				? DEFAULT_CONFIGURATIONS : cmd.configurationNames;
		for (String name : names) {
			ICConfigurationDescription configurationDescription = description.createConfiguration(name, toolChain);
			if (description.getConfigurations().length == 1) {
				description.setActiveConfiguration(configurationDescription);
			}
			IConfiguration configuration = ManagedBuildManager.getConfigurationForDescription(configurationDescription);
			configuration.setSetting(IConfiguration.SETTING_DEVICE, device.getId());
			configuration.setSetting(IConfiguration.SETTING_TOOL_VERSION, version == null ? null : version.toString());
			configuration.setSetting(IConfiguration.SETTING_OUTPUT_TYPE, cmd.outputType == null ? null : cmd.outputType.toString());
			configuration.setSetting(IConfiguration.SETTING_ENDIANNESS, endianness == null ? null : endianness.toString());
			configuration.setSetting(IConfiguration.SETTING_OUTPUT_FORMAT, outputFormat == null ? null : outputFormat.toString());
			configuration.setSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE,
					linkerCommandFile == null ? null : linkerCommandFile.toPortableString());
			configuration.setSetting(IConfiguration.SETTING_RUNTIME_LIBRARY,
					runtimeLibrary == null ? null : runtimeLibrary.toPortableString());
			ITool compiler = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
			addOptionValues(compiler, ProjectCoreUtils.getIncludePathOption(compiler), includes, report);
			addOptionValues(compiler, ProjectCoreUtils.getDefinedSymbolsOption(compiler), defines, report);
			for (String[] variable : cmd.buildVariables) {
				if (isConfigurationVariable(variable)
						&& (variable[3] == null || variable[3].equals(name))) {
					configuration.getBuildVariables().put(variable[0], variable[1]);
				}
			}
		}
		for (String[] variable : cmd.buildVariables) {
			if (!isConfigurationVariable(variable)) {
				description.getBuildVariables().put(variable[0], variable[1]);
			}
		}
		CoreModel.getDefault().setProjectDescription(project, description);
	}

	private static boolean isConfigurationVariable(String[] variable) {
		return Integer.toString(CONTEXT_CONFIGURATION).equals(variable[2]);
	}

	@SuppressWarnings("unchecked")
	private static void addOptionValues(ITool tool, IOption option, List<String> values, Report report) {
		if (values.isEmpty()) {
			return;
		}
		if (option == null) {
			report.add(IStatus.WARNING, "The compiler has no option for " + values);
			return;
		}
		Set<String> all = new LinkedHashSet<>((List<String>) option.getValue());
		all.addAll(values);
		try {
			tool.setOption(tool, option, all.toArray(new String[0]));
		} catch (BuildException x) {
			report.add(IStatus.WARNING, "Cannot set " + option.getName() + ": " + x.getMessage());
		}
	}

	/** Splits the flags into include paths and defines (unquoted); returns the flags it does not know. */
	static List<String> parseCompilerOptions(String options, List<String> includes, List<String> defines) {
		List<String> tokens = options == null ? List.of() : List.of(ToolArgumentParser.tokenizeCommandForJavaExec(options));
		List<String> ignored = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			List<String> target = null;
			String value = null;
			for (String[] flag : new String[][] { { "--include_path=", "I" }, { "-I", "I" }, { "--define=", "D" }, { "-D", "D" } }) {
				if (token.startsWith(flag[0])) {
					target = flag[1].equals("I") ? includes : defines;
					value = token.substring(flag[0].length());
					if (value.isEmpty() && flag[0].length() == 2 && i + 1 < tokens.size()) {
						value = tokens.get(++i);
					}
					break;
				}
			}
			if (target == null || value.isEmpty()) {
				ignored.add(token);
			} else {
				target.add(value);
			}
		}
		return ignored;
	}

	private static void chooseFilesToOpen(CCSProjectCreationCommand cmd, List<IFile> copied) {
		for (IFile file : copied) {
			if ("main".equals(file.getProjectRelativePath().removeFileExtension().lastSegment()) && CCSBuildRunner.isCompiledSource(file)) {
				cmd.filesToOpen.add(file);
			}
		}
		if (cmd.filesToOpen.isEmpty()) {
			copied.stream().filter(CCSBuildRunner::isCompiledSource).findFirst().ifPresent(cmd.filesToOpen::add);
		}
	}
}
