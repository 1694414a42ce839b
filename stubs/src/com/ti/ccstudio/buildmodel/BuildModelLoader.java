/*
 * Stand-in for the IDE's build model loader (com.ti.ccstudio.buildmodel): loads the index of the
 * installed code generation tools, i.e. scans the stand-in tools folder once.
 */
package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;

public final class BuildModelLoader {
	private static boolean initialized;

	private BuildModelLoader() {
	}

	/** Loads the tool index once; later calls do nothing. */
	public static synchronized void initialize() {
		if (!initialized) {
			CodegenToolDiscoveryManager.INSTANCE.getCodegenTools();
			initialized = true;
		}
	}
}
