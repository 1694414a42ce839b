/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): tells the project state listeners when a CCS project is closed or deleted. */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

/** Registered by the stand-in bundle's activator for PRE_CLOSE and PRE_DELETE events. */
public class ProjectUnloadListener implements IResourceChangeListener {
	public static final int EVENTS = IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE;

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getResource() instanceof IProject && ProjectCoreUtils.isCCSProject((IProject) event.getResource())) {
			ProjectStateMonitor.INSTANCE.fireProjectUnloaded((IProject) event.getResource());
		}
	}
}
