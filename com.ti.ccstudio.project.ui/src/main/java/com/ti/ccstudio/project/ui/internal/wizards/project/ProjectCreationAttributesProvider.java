package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectCreationSettingsSelector;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of the project being created for one device of the new-project page: the device,
 * and the compiler version and output type selected in that device's selectors. Never null; a
 * value not chosen yet is null in the attributes.
 */
public class ProjectCreationAttributesProvider implements IProjectAttributesProvider
{
	private final ProjectSettingsPageViewer viewer;
	private final Device device;

	public ProjectCreationAttributesProvider(ProjectSettingsPageViewer viewer, Device device)
	{
		this.viewer = viewer;
		this.device = device;
	}

	@Override
	public ProjectAttributes getProjectAttributes()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		if (device != null)
			data.put(ProjectAttributes.KEY_DEVICE_ID, device.getId());
		ProjectCreationSettingsSelector selector = viewer.getProjectSettingsSelector(device);
		if (selector != null)
		{
			data.put(ProjectAttributes.KEY_TOOL_VERSION, selector.getSelectedCodegenVersion());
			data.put(ProjectAttributes.KEY_OUTPUT_TYPE, selector.getSelectedOutputType());
		}
		return ProjectAttributes.createFrom(data);
	}
}
