package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectCreationSettingsSelector;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * The body of the new-project page: one {@link ProjectCreationSettingsSelector} for the chosen
 * device and one for each slave device its directives name (each slave in a group titled with the
 * device name). Every selector is a change listener of this viewer, so
 * {@link #notifyChange(String)} reaches all of them; afterwards the change callback runs (the page
 * refreshes its messages there).
 */
public class ProjectSettingsPageViewer extends BasePropertiesPageViewer
{
	private final Runnable changeCallback;
	private final Map<Device, ProjectCreationSettingsSelector> selectors = new LinkedHashMap<Device, ProjectCreationSettingsSelector>();
	private Composite clientArea;
	private Device device;

	/** @param changeCallback run after each change has reached every selector; may be null */
	public ProjectSettingsPageViewer(Runnable changeCallback)
	{
		this.changeCallback = changeCallback;
	}

	public Control createControls(Composite parent)
	{
		clientArea = new Composite(parent, SWT.NONE);
		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		clientArea.setLayout(layout);
		return clientArea;
	}

	/**
	 * Replaces the selectors by those for the device (null: none) and its slave devices.
	 *
	 * @param cmd the command the page was opened with, or null; it seeds the chosen device's values
	 * @param pageSettings the remembered choices for the chosen device (slave devices start from
	 *        their defaults)
	 */
	public void setDevice(Device device, CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
	{
		for (ProjectCreationSettingsSelector selector : selectors.values())
			removeChangeListener(selector);
		selectors.clear();
		for (Control child : clientArea.getChildren())
			child.dispose();
		this.device = device;

		if (device != null)
		{
			ProjectCreationSettingsSelector main = addSelector(device, 0, cmd,
					pageSettings != null ? pageSettings : new DialogSettings("page"), clientArea); //$NON-NLS-1$
			// The main device's directives (known once it is initialised) name the slave devices.
			main.postInitializeControls();
			for (Device slave : main.getCandidateSlaveDevices())
			{
				if (selectors.containsKey(slave))
					continue;
				Group group = new Group(clientArea, SWT.NONE);
				group.setText(slave.getName());
				group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				group.setLayout(new GridLayout());
				// A slave project is placed beside the main project: its location is not a choice.
				CCSProjectCreationCommand slaveCmd = new CCSProjectCreationCommand("", slave); //$NON-NLS-1$
				slaveCmd.wizardFlags = 0x10;
				addSelector(slave, selectors.size(), slaveCmd, new DialogSettings("page"), group); //$NON-NLS-1$
			}
			// With the slave selectors present the slave project checkboxes can be shown.
			if (selectors.size() > 1)
				main.postInitializeControls();
		}
		clientArea.layout(true, true);
		changed(null);
	}

	private ProjectCreationSettingsSelector addSelector(Device device, int deviceIndex, CCSProjectCreationCommand cmd,
			IDialogSettings pageSettings, Composite parent)
	{
		ProjectCreationSettingsSelector selector = new ProjectCreationSettingsSelector(this, device, deviceIndex);
		// Registered before its controls exist: initialising them already asks for the selector.
		selectors.put(device, selector);
		addChangeListener(selector);
		selector.init(cmd, pageSettings);
		selector.createControls(parent);
		selector.initializeControls();
		return selector;
	}

	/** @return the device chosen on the page, or null */
	public Device getDevice()
	{
		return device;
	}

	/** @return the selector of the device, or null when the page has none for it */
	public ProjectCreationSettingsSelector getProjectSettingsSelector(Device device)
	{
		return device == null ? null : selectors.get(device);
	}

	/** @return the selectors, the chosen device's first */
	public List<ProjectCreationSettingsSelector> getProjectSettingsSelectors()
	{
		return new ArrayList<ProjectCreationSettingsSelector>(selectors.values());
	}

	@Override
	protected void changed(String property)
	{
		if (changeCallback != null)
			changeCallback.run();
	}
}
