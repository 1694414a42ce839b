/*
 * Stand-in: activator of the stand-in bundle that replaces the IDE's other bundles and CDT (see README).
 */
package com.ti.common.project.core.internal;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

import com.ti.ccstudio.project.core.internal.ProjectUnloadListener;

public class StubsPlugin extends Plugin {
	public static final String PLUGIN_ID = "host.stubs";
	private static StubsPlugin plugin;
	private final ProjectUnloadListener unloadListener = new ProjectUnloadListener();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		try {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(unloadListener, ProjectUnloadListener.EVENTS);
		} catch (IllegalStateException x) {
			getLog().warn("No workspace: closed or deleted projects are not reported", x);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(unloadListener);
		} catch (IllegalStateException x) {
			// workspace already closed
		}
		super.stop(context);
	}

	public static StubsPlugin getDefault() {
		return plugin;
	}
}
