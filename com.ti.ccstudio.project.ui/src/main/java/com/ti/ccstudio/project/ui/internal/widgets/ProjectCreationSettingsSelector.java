package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * All settings of one device on the new-project page. For the device the user chose: name and
 * location with the compiler row below them ({@link ProjectNameSelector} hosting the
 * {@link CoreSettingsSelector}), the advanced settings ({@link AdvancedSettingsSelector}) and the
 * slave project checkboxes ({@link SlaveProjectSelector}). For a slave device only the name: the
 * {@link com.ti.ccstudio.project.core.services.ProjectCreator} makes a slave project with its
 * device's defaults, beside the main project.
 * <p>
 * Order of calls: init, createControls, initializeControls for every device of the page, then
 * {@link #postInitializeControls()}, which needs the other devices' selectors to exist. The viewer
 * registers it as a change listener and so reaches every part's handleChange.
 */
public class ProjectCreationSettingsSelector
		implements ICreationSettingsSelector, BasePropertiesPageViewer.IChangeListener
{
	private final int deviceIndex;

	private final ProjectNameSelector nameSelector;
	private final CoreSettingsSelector coreSettingsSelector;			// null for a slave device
	private final AdvancedSettingsSelector advancedSettingsSelector;	// null for a slave device
	private final SlaveProjectSelector slaveProjectSelector;			// null for a slave device

	/** The parts in the order they are initialised, asked and captured. */
	private final List<ICreationSettingsSelector> parts = new ArrayList<ICreationSettingsSelector>();

	private boolean controlsCreated;

	/**
	 * @param deviceIndex 0 for the device the user chose, 1.. for its slave devices
	 */
	public ProjectCreationSettingsSelector(ProjectSettingsPageViewer viewer, Device device, int deviceIndex)
	{
		this.deviceIndex = deviceIndex;
		parts.add(nameSelector = new ProjectNameSelector(viewer, device, deviceIndex));
		if (deviceIndex == 0)
		{
			parts.add(coreSettingsSelector = new CoreSettingsSelector(viewer, device));
			parts.add(advancedSettingsSelector = new AdvancedSettingsSelector(viewer, device));
			parts.add(slaveProjectSelector = new SlaveProjectSelector(this, viewer, device, deviceIndex));
			// The compiler row belongs under the project name and location (3 columns there as
			// well). Only one host may create it.
			nameSelector.setCoreSettingsSelector(coreSettingsSelector);
		}
		else
		{
			coreSettingsSelector = null;
			advancedSettingsSelector = null;
			slaveProjectSelector = null;
		}
	}

	public int getDeviceIndex()
	{
		return deviceIndex;
	}

	@Override
	public Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
	{
		for (ICreationSettingsSelector part : parts)
			part.init(cmd, pageSettings);
		return null;
	}

	@Override
	public void createControls(Composite parent)
	{
		Composite clientArea = new Composite(parent, SWT.NONE);
		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		clientArea.setLayout(layout);

		nameSelector.createControls(clientArea);	// creates the compiler row as well
		if (slaveProjectSelector != null)
		{
			advancedSettingsSelector.createControls(clientArea);
			// The checkboxes right above the slave devices' names
			slaveProjectSelector.createControls(clientArea);
		}
		controlsCreated = true;
	}

	/** The compiler first: the advanced settings read the selected compiler version. */
	@Override
	public void initializeControls()
	{
		for (ICreationSettingsSelector part : parts)
			part.initializeControls();
	}

	/** Shows the slave project checkboxes once every device's selector exists. */
	public void postInitializeControls()
	{
		if (slaveProjectSelector != null)
			slaveProjectSelector.postInitializeControls();
	}

	@Override
	public void handleChange(String property)
	{
		if (!controlsCreated)
			return;
		for (ICreationSettingsSelector part : parts)
			part.handleChange(property);
	}

	@Override
	public void forgetInitialValues_deviceSpecific()
	{
		if (coreSettingsSelector != null)
		{
			coreSettingsSelector.forgetInitialValues_deviceSpecific();
			advancedSettingsSelector.forgetInitialValues_deviceSpecific();
		}
	}

	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
		if (coreSettingsSelector != null)
		{
			coreSettingsSelector.forgetInitialValues_toolChainSpecific();
			advancedSettingsSelector.forgetInitialValues_toolChainSpecific();
		}
	}

	@Override
	public void persistPageSettings(IDialogSettings pageSettings)
	{
		for (ICreationSettingsSelector part : parts)
			part.persistPageSettings(pageSettings);
	}

	@Override
	public void captureUserInput(CCSProjectCreationCommand cmd)
	{
		cmd.name = getSelectedProjectName();
		cmd.location = nameSelector.getSelectedProjectLocation();
		for (ICreationSettingsSelector part : parts)
			part.captureUserInput(cmd);
		// The configurations get the toolchain of the chosen compiler and the chosen output type.
		if (cmd.toolVersion != null)
			cmd.toolChain = cmd.toolVersion.toolChain;
		if (advancedSettingsSelector != null)
			cmd.outputType = advancedSettingsSelector.getSelectedOutputType();
	}

	@Override
	public String getErrorMessage()
	{
		String msg = null;
		for (int i = 0; controlsCreated && msg == null && i < parts.size(); i++)
			msg = parts.get(i).getErrorMessage();
		return msg;
	}

	@Override
	public String getWarningMessage()
	{
		String msg = null;
		for (int i = 0; controlsCreated && msg == null && i < parts.size(); i++)
		{
			// The compiler checks need a selected version (there is none when no compiler is
			// installed, which getErrorMessage reports).
			if (parts.get(i) != coreSettingsSelector || coreSettingsSelector.getSelectedCodegenVersion() != null)
				msg = parts.get(i).getWarningMessage();
		}
		return msg;
	}

	@Override
	public String getInfoMessage()
	{
		String msg = null;
		for (int i = 0; controlsCreated && msg == null && i < parts.size(); i++)
			msg = parts.get(i).getInfoMessage();
		return msg;
	}

	@Override
	public boolean isComplete()
	{
		boolean complete = controlsCreated;
		for (ICreationSettingsSelector part : parts)
			complete &= part.isComplete();
		return complete;
	}

	/** @return the trimmed project name, never null */
	public String getSelectedProjectName()
	{
		return nameSelector.getSelectedProjectName();
	}

	public Text getProjectNameControl()
	{
		return nameSelector.getProjectNameControl();
	}

	/** @return the selected compiler version, null when none is selected or before the controls exist */
	public Version getSelectedCodegenVersion()
	{
		return controlsCreated && coreSettingsSelector != null ? coreSettingsSelector.getSelectedCodegenVersion() : null;
	}

	/** @return the selected output type, null when none is selected or before the controls exist */
	public OutputTypeReference getSelectedOutputType()
	{
		return controlsCreated && advancedSettingsSelector != null ? advancedSettingsSelector.getSelectedOutputType() : null;
	}

	/** @return the slave devices the device's directives name; empty if none */
	public Set<Device> getCandidateSlaveDevices()
	{
		return slaveProjectSelector != null ? slaveProjectSelector.getCandidateSlaveDevices()
				: Collections.<Device>emptySet();
	}
}
