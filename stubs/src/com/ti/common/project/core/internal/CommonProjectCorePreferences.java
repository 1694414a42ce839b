/*
 * Stand-in for the IDE's common project core preferences
 * (com.ti.common.project.core.internal.CommonProjectCorePreferences): the build verbosity level,
 * kept in the stand-in bundle's instance preferences (qualifier "host.stubs", key
 * "buildVerbosityLevel", value the Level's name()).
 */
package com.ti.common.project.core.internal;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

import com.ti.common.project.core.internal.build.BuildVerbosityPolicy.Level;

public final class CommonProjectCorePreferences {

	public static final String QUALIFIER = StubsPlugin.PLUGIN_ID;
	public static final String PREF__BUILD_VERBOSITY_LEVEL = "buildVerbosityLevel"; //$NON-NLS-1$

	private CommonProjectCorePreferences() {
	}

	/** The stored level, or Level.DEFAULT when none (or an unknown one) is stored. */
	public static Level getBuildVerbosityLevel() {
		String name = node().get(PREF__BUILD_VERBOSITY_LEVEL, null);
		if (name != null) {
			for (Level level : Level.values()) {
				if (level.name().equals(name)) {
					return level;
				}
			}
		}
		return Level.DEFAULT;
	}

	/** Stores the level; null resets to the default. */
	public static void setBuildVerbosityLevel(Level level) {
		IEclipsePreferences node = node();
		if (level == null) {
			node.remove(PREF__BUILD_VERBOSITY_LEVEL);
		} else {
			node.put(PREF__BUILD_VERBOSITY_LEVEL, level.name());
		}
		try {
			node.flush();
		} catch (BackingStoreException e) {
			// kept in memory; persisted with the next successful flush
		}
	}

	private static IEclipsePreferences node() {
		return InstanceScope.INSTANCE.getNode(QUALIFIER);
	}
}
