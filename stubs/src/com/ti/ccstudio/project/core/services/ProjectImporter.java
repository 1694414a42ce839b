/*
 * Stand-in for the IDE's project core services (com.ti.ccstudio.project.core.services): import of an
 * existing project folder into the workspace, in place or copied.
 */
package com.ti.ccstudio.project.core.services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;

public final class ProjectImporter {
	public static final ProjectImporter INSTANCE = new ProjectImporter();

	private ProjectImporter() {
	}

	public static class ProjectImportCommand {
		/** The project's folder (the one holding its .project file). */
		public final IPath projectLocation;
		/** Copy the folder into the workspace instead of importing it in place. */
		public boolean copyIntoWorkspace;
		/** Also import the referenced projects found beside the project's folder. */
		public boolean autoImportReferencedProjects;
		/** When set, the project's folder is copied to this folder (wins over copyIntoWorkspace). */
		public IPath copyIntoExternalLocation;

		public ProjectImportCommand(IPath projectLocation) {
			this.projectLocation = projectLocation != null && IProjectDescription.DESCRIPTION_FILE_NAME.equals(projectLocation.lastSegment())
					? projectLocation.removeLastSegments(1) : projectLocation;
		}
	}

	/**
	 * Imports and opens the project and, when asked, its referenced projects; tells the project state
	 * listeners about each imported CCS project. A project of that name already in the workspace is
	 * reported as a WARNING and returned as it is; other problems are ERRORs and give null.
	 */
	public IProject importProject(ProjectImportCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor)
			throws CoreException {
		CommonServiceCallback cb = callback != null ? callback : new CommonServiceCallback(IStatus.ERROR);
		List<IProject> imported = new ArrayList<>();
		IProject[] result = { null };
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		workspace.run(m -> result[0] = doImport(cmd, cb, imported, m), workspace.getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		for (IProject project : imported) {
			if (ProjectCoreUtils.isCCSProject(project)) {
				ProjectStateMonitor.INSTANCE.fireProjectImported(CoreModel.getDefault().getProjectDescription(project, false));
			}
		}
		return result[0];
	}

	private IProject doImport(ProjectImportCommand cmd, CommonServiceCallback callback, List<IProject> imported,
			IProgressMonitor monitor) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IPath source = cmd.projectLocation;
		if (source == null || !source.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile().isFile()) {
			callback.report(error("No project found at " + source));
			return null;
		}
		IProjectDescription description = workspace.loadProjectDescription(source.append(IProjectDescription.DESCRIPTION_FILE_NAME));
		String name = description.getName();
		IProject project = root.getProject(name);
		if (project.exists()) {
			callback.report(new Status(IStatus.WARNING, StubsPlugin.PLUGIN_ID, "The project " + name + " is already in the workspace"));
			return project;
		}
		IPath defaultLocation = root.getLocation().append(name);
		IPath target = cmd.copyIntoExternalLocation != null ? cmd.copyIntoExternalLocation
				: cmd.copyIntoWorkspace ? defaultLocation : source;
		if (!target.equals(source)) {
			if (target.toFile().exists()) {
				callback.report(error("Cannot copy the project " + name + ": " + target.toOSString() + " exists already"));
				return null;
			}
			EFS.getLocalFileSystem().getStore(source).copy(EFS.getLocalFileSystem().getStore(target), EFS.NONE, monitor);
		}
		description.setLocation(target.equals(defaultLocation) ? null : target);
		IStatus locationStatus = workspace.validateProjectLocation(project, description.getLocation());
		if (!locationStatus.isOK()) {
			callback.report(error(locationStatus.getMessage()));
			return null;
		}
		project.create(description, monitor);
		project.open(monitor);
		imported.add(project);

		if (cmd.autoImportReferencedProjects) {
			for (IProject referenced : description.getReferencedProjects()) {
				if (!referenced.exists()) {
					importReferenced(cmd, referenced.getName(), source.removeLastSegments(1), callback, imported, monitor);
				}
			}
		}
		return project;
	}

	/** Imports the project of that name from a folder beside the importing one, with the same copy options. */
	private void importReferenced(ProjectImportCommand cmd, String name, IPath parent, CommonServiceCallback callback,
			List<IProject> imported, IProgressMonitor monitor) throws CoreException {
		File[] folders = parent.toFile().listFiles(File::isDirectory);
		for (File folder : folders != null ? folders : new File[0]) {
			IPath location = IPath.fromOSString(folder.getAbsolutePath());
			File projectFile = location.append(IProjectDescription.DESCRIPTION_FILE_NAME).toFile();
			if (projectFile.isFile() && name.equals(ResourcesPlugin.getWorkspace()
					.loadProjectDescription(location.append(IProjectDescription.DESCRIPTION_FILE_NAME)).getName())) {
				ProjectImportCommand referenced = new ProjectImportCommand(location);
				referenced.copyIntoWorkspace = cmd.copyIntoWorkspace;
				// beside the importing project's copy, in a folder of the same name as its own
				referenced.copyIntoExternalLocation = cmd.copyIntoExternalLocation == null ? null
						: cmd.copyIntoExternalLocation.removeLastSegments(1).append(folder.getName());
				referenced.autoImportReferencedProjects = true;
				doImport(referenced, callback, imported, monitor);
				return;
			}
		}
		callback.report(new Status(IStatus.WARNING, StubsPlugin.PLUGIN_ID, "The referenced project " + name + " was not found in "
				+ parent.toOSString()));
	}

	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID, message);
	}
}
