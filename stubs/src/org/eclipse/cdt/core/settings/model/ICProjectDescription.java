/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.core.resources.IProject;

import com.ti.common.core.ICommonTypes;

public interface ICProjectDescription {
	IProject getProject();

	String getName();

	ICConfigurationDescription getActiveConfiguration();

	void setActiveConfiguration(ICConfigurationDescription configuration);

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription createConfiguration(String name, ICommonTypes.ToolChain toolChain);

	/** Project-level build variables (live map). */
	Map<String, String> getBuildVariables();
}
