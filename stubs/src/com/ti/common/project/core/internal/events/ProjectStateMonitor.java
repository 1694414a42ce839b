/* Stand-in for the IDE's common project core (com.ti.common.project.core): project state events. */
package com.ti.common.project.core.internal.events;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.ti.common.project.core.internal.StubsPlugin;

/**
 * Tells its listeners about CCS project state changes. The stand-in builder, project creator,
 * importer, the project model and a resource listener (closed or deleted projects) call the fire
 * methods. A listener that throws is logged and does not keep the others from being told.
 */
public enum ProjectStateMonitor {
	INSTANCE;

	private interface Event {
		void send(AProjectStateAdapter listener) throws CoreException;
	}

	private final CopyOnWriteArrayList<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<>();

	public void addListener(AProjectStateAdapter listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(AProjectStateAdapter listener) {
		listeners.remove(listener);
	}

	private void fire(Event event) {
		for (AProjectStateAdapter listener : listeners) {
			try {
				event.send(listener);
			} catch (CoreException | RuntimeException x) {
				StubsPlugin.getDefault().getLog().error(x.getMessage(), x);
			}
		}
	}

	public void fireBuildPre(ICProjectDescription project, int buildKind) {
		fire(l -> l.onProjectBuild_Pre(project, buildKind));
	}

	public void fireBuildPost(ICProjectDescription project, int buildKind) {
		fire(l -> l.onProjectBuild_Post(project, buildKind));
	}

	public void fireProjectCreated(ICProjectDescription project) {
		fire(l -> l.onProjectCreated(project));
	}

	public void fireProjectImported(ICProjectDescription project) {
		fire(l -> l.onProjectImported(project));
	}

	public void fireProjectUnloaded(IProject project) {
		fire(l -> l.onProjectUnloaded(project));
	}

	public void fireActiveConfigurationChanged(ICProjectDescription project, ICConfigurationDescription newActive,
			ICConfigurationDescription previousActive) {
		fire(l -> l.onActiveConfigurationChanged(project, newActive, previousActive));
	}
}
