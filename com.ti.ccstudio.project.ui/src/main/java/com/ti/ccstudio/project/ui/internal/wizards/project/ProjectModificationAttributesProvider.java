package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;

import java.util.Map;

/**
 * The attributes of a configuration shown in the properties: what the page's contributions
 * currently hold (their user data), else what the page's configuration is set to.
 */
public class ProjectModificationAttributesProvider implements IProjectAttributesProvider
{
	private final ConfigurationPropertiesPageViewer viewer;

	public ProjectModificationAttributesProvider(ConfigurationPropertiesPageViewer viewer)
	{
		this.viewer = viewer;
	}

	@Override
	public ProjectAttributes getProjectAttributes()
	{
		Map<String, Object> data = viewer.getUserData();
		if (data != null)
			return ProjectAttributes.createFrom(data);
		ConfigurationPropertiesPage page = viewer.getPage();
		return ProjectAttributes.createFrom(page != null ? page.getSelectedConfiguration() : null);
	}
}
