/* Stand-in for the IDE's project core services (com.ti.ccstudio.project.core.services): building a project and reporting its problems. */
package com.ti.ccstudio.project.core.services;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.core.services.CommonServiceCallback;

public final class ProjectBuilder {
	public static final ProjectBuilder INSTANCE = new ProjectBuilder();

	private ProjectBuilder() {
	}

	public static class ProjectBuildCommand {
		public final IProject project;

		public ProjectBuildCommand(IProject project) {
			this.project = project;
		}
	}

	/**
	 * Builds the project (incremental build of its active configuration) and reports its error and
	 * warning problem markers to the callback. A build cancelled through the monitor ends quietly:
	 * CCSBuildRunner.wasLastBuildCancelled tells of it.
	 */
	public void buildProjects(ProjectBuildCommand cmd, CommonServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		IProject project = cmd.project;
		if (!project.isOpen()) {
			callback.report(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID, "The project " + project.getName() + " is not open"));
			return;
		}
		try {
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
		} catch (OperationCanceledException x) {
			return;
		}
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			int severity = marker.getAttribute(IMarker.SEVERITY, -1);
			if (severity == IMarker.SEVERITY_ERROR || severity == IMarker.SEVERITY_WARNING) {
				int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
				String message = marker.getResource().getFullPath().makeRelative() + (line > 0 ? ":" + line : "") + ": "
						+ marker.getAttribute(IMarker.MESSAGE, "");
				callback.report(new Status(severity == IMarker.SEVERITY_ERROR ? IStatus.ERROR : IStatus.WARNING,
						StubsPlugin.PLUGIN_ID, message));
			}
		}
	}
}
