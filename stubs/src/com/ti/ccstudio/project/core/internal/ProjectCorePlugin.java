/* Stand-in for the IDE's project core plug-in (com.ti.ccstudio.project.core): its logger. */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ti.common.project.core.internal.StubsPlugin;

/**
 * Logs every message at ERROR severity to StubsPlugin's log.
 */
public class ProjectCorePlugin {
	public static void log(String message, Throwable t) {
		StubsPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID,
				message != null ? message : String.valueOf(t), t));
	}

	public static void log(Throwable t) {
		log(t.getMessage(), t);
	}
}
