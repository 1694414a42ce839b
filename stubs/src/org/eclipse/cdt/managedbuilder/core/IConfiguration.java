/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IResource;

public interface IConfiguration {
	String SETTING_DEVICE = "device";
	String SETTING_TOOL_VERSION = "toolVersion";
	String SETTING_OUTPUT_TYPE = "outputType";
	String SETTING_ENDIANNESS = "endianness";
	String SETTING_OUTPUT_FORMAT = "outputFormat";
	String SETTING_LINKER_COMMAND_FILE = "linkerCommandFile";
	String SETTING_RUNTIME_LIBRARY = "runtimeLibrary";
	/** Folder of the build artifact: absolute, or relative to the project; default the configuration folder. */
	String SETTING_OUTPUT_LOCATION = "outputLocation";
	String SETTING_CONNECTION = "connection";

	String getName();

	String getId();

	IToolChain getToolChain();

	IResource getOwner();

	ITool[] getTools();

	ICConfigurationDescription getConfigurationDescription();

	String getSetting(String key);

	/** A null value removes the setting. */
	void setSetting(String key, String value);

	/** Configuration-level build variables (live map). */
	Map<String, String> getBuildVariables();

	String getArtifactName();
}
