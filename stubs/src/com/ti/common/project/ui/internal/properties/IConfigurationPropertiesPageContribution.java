/*
 * Stand-in for the IDE's configuration properties page contribution interface
 * (com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution).
 * Lifecycle on a ConfigurationPropertiesPage: init (or initWithDefaults), contributeControls,
 * initializeControls, then handleChange per change, and on OK/Apply saveTrivialModifications and
 * saveCustomModifications; dispose at the end. Contributions are registered on the page
 * (addContribution) or through the extension point host.stubs.configurationPropertiesPageContributions.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.swt.widgets.Composite;

public interface IConfigurationPropertiesPageContribution extends BasePropertiesPageViewer.IChangeListener {

	/** Starts from the configuration's current values. */
	void init(ConfigurationPropertiesPage page, IConfiguration configuration);

	/** Starts from default values for the configuration. */
	void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration);

	void dispose();

	@Override
	void forgetInitialValues_deviceSpecific();

	@Override
	void forgetInitialValues_toolChainSpecific();

	/** Null when there is no error. */
	String getErrorMessage();

	String getWarningMessage();

	String getInfoMessage();

	void contributeControls(Composite parent);

	void initializeControls();

	@Override
	void handleChange(String property);

	void handleSideEffect(String type, Object... args);

	boolean areAllModificationsTrivial();

	/** Saves the modifications that need no special handling; false stops the save. */
	boolean saveTrivialModifications();

	void saveCustomModifications();

	/** Values for the page's user data (see ProjectAttributes.KEY_*); may be null. */
	Map<String, Object> getUserData();
}
