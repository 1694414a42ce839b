/* Stand-in for the IDE's common project core (com.ti.common.project.core): project state events. */
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Receives the state changes of CCS projects; every method does nothing unless overridden. */
public abstract class AProjectStateAdapter {
	public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) throws CoreException {
	}

	public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException {
	}

	public void onProjectCreated(ICProjectDescription project) throws CoreException {
	}

	public void onProjectImported(ICProjectDescription project) throws CoreException {
	}

	public void onProjectUnloaded(IProject project) throws CoreException {
	}

	public void onActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActive,
			ICConfigurationDescription previousActive) throws CoreException {
	}
}
