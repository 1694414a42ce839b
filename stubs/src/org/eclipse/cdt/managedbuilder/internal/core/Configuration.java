/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IResource;

import com.ti.common.core.ICommonTypes;

/** One object is both the CDT configuration description and the managed-build configuration. */
public class Configuration implements ICConfigurationDescription, IConfiguration {
	private final CProjectDescription description;
	private final String name;
	private ToolChain toolChain;

	Configuration(CProjectDescription description, String name) {
		this.description = description;
		this.name = name;
	}

	String key(String key) {
		return "cfg." + name + "." + key;
	}

	CProjectDescription getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		// The id is built from the project name and the configuration name, whereas CDT gives each
		// configuration its own generated unique id.
		return description.getName() + "." + name;
	}

	@Override
	public ICConfigurationDescription getConfiguration() {
		return this;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return description;
	}

	@Override
	public ICConfigurationDescription getConfigurationDescription() {
		return this;
	}

	@Override
	public synchronized IToolChain getToolChain() {
		ICommonTypes.ToolChain kind = ICommonTypes.ToolChain.valueOf(description.props.getProperty(key("toolChain"), "TI"));
		if (toolChain == null || toolChain.getKind() != kind) {
			toolChain = new ToolChain(this, kind);
		}
		return toolChain;
	}

	@Override
	public IResource getOwner() {
		return description.getProject();
	}

	@Override
	public ITool[] getTools() {
		return getToolChain().getTools();
	}

	@Override
	public String getSetting(String key) {
		return description.props.getProperty(key("set." + key));
	}

	@Override
	public void setSetting(String key, String value) {
		if (value == null) {
			description.props.remove(key("set." + key));
		} else {
			description.props.setProperty(key("set." + key), value);
		}
	}

	@Override
	public Map<String, String> getBuildVariables() {
		return new PropertiesMap(description.props, key("var."));
	}

	@Override
	public String getArtifactName() {
		// This always returns the project name, because this stub keeps no artifact name per
		// configuration, whereas CDT returns the name set on the configuration.
		return description.getName();
	}

	@Override
	public String toString() {
		return getId();
	}
}
