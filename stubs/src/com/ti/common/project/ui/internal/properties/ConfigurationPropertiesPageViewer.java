/*
 * Stand-in for the IDE's configuration properties page viewer
 * (com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer): the viewer of a
 * ConfigurationPropertiesPage; its contributions are change listeners and supply the user data.
 */
package com.ti.common.project.ui.internal.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationPropertiesPageViewer extends BasePropertiesPageViewer {

	private final ConfigurationPropertiesPage page;
	private final List<IConfigurationPropertiesPageContribution> contributions = new ArrayList<IConfigurationPropertiesPageContribution>();

	/** @param page the page whose messages follow each change (may be null) */
	public ConfigurationPropertiesPageViewer(ConfigurationPropertiesPage page) {
		this.page = page;
	}

	public ConfigurationPropertiesPage getPage() {
		return page;
	}

	public void addContribution(IConfigurationPropertiesPageContribution contribution) {
		if (contribution != null && !contributions.contains(contribution)) {
			contributions.add(contribution);
			addChangeListener(contribution);
		}
	}

	/** The contributions in registration order (a copy). */
	public List<IConfigurationPropertiesPageContribution> getContributions() {
		return new ArrayList<IConfigurationPropertiesPageContribution>(contributions);
	}

	/**
	 * The user data of all contributions merged in registration order (a later one wins on equal
	 * keys); null when no contribution supplies any.
	 */
	public Map<String, Object> getUserData() {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (IConfigurationPropertiesPageContribution c : contributions) {
			Map<String, Object> d = c.getUserData();
			if (d != null) {
				data.putAll(d);
			}
		}
		return data.isEmpty() ? null : data;
	}

	@Override
	protected void changed(String property) {
		if (page != null) {
			page.updateMessages();
		}
	}
}
