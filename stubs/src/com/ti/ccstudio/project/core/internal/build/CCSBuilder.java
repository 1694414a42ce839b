/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): the builder of CCS projects (CDT's managed build replaced by CCSBuildRunner). */
package com.ti.ccstudio.project.core.internal.build;

import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Builder {@code host.stubs.ccsBuilder}: builds the CDT configuration named like the Eclipse build
 * configuration being built (else the active one). An auto build only runs when a source file or the
 * project description changed, so the build's own output does not start another one.
 */
public class CCSBuilder extends IncrementalProjectBuilder {
	public static final String ID = "host.stubs.ccsBuilder";

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		if (kind == AUTO_BUILD) {
			IResourceDelta delta = getDelta(getProject());
			if (delta != null && !CCSBuildRunner.hasBuildRelevantChanges(delta)) {
				return null;
			}
		}
		run(kind, monitor);
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		run(CLEAN_BUILD, monitor);
	}

	private void run(int kind, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, false);
		if (description == null) {
			return;
		}
		ICConfigurationDescription configuration = description.getConfigurationByName(getBuildConfig().getName());
		if (configuration == null) {
			configuration = description.getActiveConfiguration();
		}
		if (configuration == null) {
			return;
		}
		IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(configuration);
		new CCSBuildRunner(project, description, cfg).run(kind, monitor);
	}
}
