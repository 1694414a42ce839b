/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): writes build macros (build variables) to a file. */
package com.ti.ccstudio.project.core.internal.variables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Writes the macros of a scope as NAME=value lines (the vars.ini form). */
public class MacroExporter {

	/** Where macros live: the workspace (project null), a project, or a project's configuration. */
	public static class Scope {
		public final IProject project;
		private final ICConfigurationDescription configuration;

		public Scope() {
			this.project = null;
			this.configuration = null;
		}

		public Scope(IProject project) {
			this.project = project;
			this.configuration = null;
		}

		public Scope(ICConfigurationDescription configuration) {
			this.project = configuration.getProjectDescription().getProject();
			this.configuration = configuration;
		}

		public String getLabel() {
			if (project == null) {
				return "Workspace";
			}
			return configuration == null ? project.getName() : project.getName() + " [" + configuration.getName() + "]";
		}

		/** The scope's macros (a live map; save() keeps changes). */
		public Map<String, String> getMacros() {
			if (project == null) {
				return BuildMacroProvider.getDefault().getWorkspaceVariables();
			}
			if (configuration != null) {
				return ManagedBuildManager.getConfigurationForDescription(configuration).getBuildVariables();
			}
			return description().getBuildVariables();
		}

		private ICProjectDescription description() {
			return configuration != null ? configuration.getProjectDescription()
					: CoreModel.getDefault().getProjectDescription(project, true);
		}

		public void save() throws CoreException, IOException {
			if (project == null) {
				BuildMacroProvider.getDefault().saveWorkspaceVariables();
			} else {
				CoreModel.getDefault().setProjectDescription(project, description());
			}
		}
	}

	private final File file;
	private final Scope scope;

	public MacroExporter(File file, Scope scope) {
		this.file = file;
		this.scope = scope;
	}

	public void run(IProgressMonitor monitor) throws IOException {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, String> macro : scope.getMacros().entrySet()) {
			lines.add(macro.getKey() + '=' + macro.getValue());
		}
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		if (monitor != null) {
			monitor.done();
		}
	}
}
