/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;

import com.ti.common.core.ICommonTypes;

/**
 * A project's CDT description: its configurations, the active one and its build variables. All data
 * lives in one Properties object, which is the content of the project's .cproject file.
 */
public class CProjectDescription implements ICProjectDescription {
	static final String KEY_CONFIGURATIONS = "configurations";
	static final String KEY_ACTIVE = "active";

	private final IProject project;
	final Properties props;
	private final Map<String, Configuration> configurations = new LinkedHashMap<>();

	public CProjectDescription(IProject project, Properties props) {
		this.project = project;
		this.props = props;
		String names = props.getProperty(KEY_CONFIGURATIONS, "");
		for (String name : names.split(",")) {
			if (!name.isEmpty()) {
				configurations.put(name, new Configuration(this, name));
			}
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public String getName() {
		return project.getName();
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		Configuration active = configurations.get(props.getProperty(KEY_ACTIVE, ""));
		return active != null || configurations.isEmpty() ? active : configurations.values().iterator().next();
	}

	@Override
	public void setActiveConfiguration(ICConfigurationDescription configuration) {
		props.setProperty(KEY_ACTIVE, configuration.getName());
	}

	@Override
	public ICConfigurationDescription getConfigurationByName(String name) {
		return configurations.get(name);
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.values().toArray(new ICConfigurationDescription[0]);
	}

	public List<String> getConfigurationNames() {
		return new ArrayList<>(configurations.keySet());
	}

	@Override
	public ICConfigurationDescription createConfiguration(String name, ICommonTypes.ToolChain toolChain) {
		Configuration configuration = new Configuration(this, name);
		configurations.put(name, configuration);
		props.setProperty(KEY_CONFIGURATIONS, String.join(",", configurations.keySet()));
		props.setProperty(configuration.key("toolChain"), toolChain.name());
		return configuration;
	}

	/** A new configuration for the toolchain holding a copy of the base configuration's settings, options and variables. */
	public ICConfigurationDescription createConfiguration(String name, ICommonTypes.ToolChain toolChain, ICConfigurationDescription base) {
		String prefix = ((Configuration) base).key("");
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				props.setProperty("cfg." + name + "." + key.substring(prefix.length()), props.getProperty(key));
			}
		}
		return createConfiguration(name, toolChain);
	}

	public void store(java.io.OutputStream out) throws java.io.IOException {
		props.store(out, "Project description");
	}

	@Override
	public Map<String, String> getBuildVariables() {
		return new PropertiesMap(props, "var.");
	}
}
