/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): the hex tool's default output name. */
package com.ti.ccstudio.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class HexOutputNameProvider {
	/** The artifact's name with the hex extension, e.g. blinky.hex. */
	public static String getDefaultOutputFileName(ITool hexTool) {
		IConfiguration configuration = CTIProjectCoreUtils.getConfiguration(hexTool);
		return configuration.getArtifactName() + ".hex";
	}
}
