package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * All settings of one device on the new-project page: name and location with the compiler row
 * below them ({@link ProjectNameSelector} hosting the {@link CoreSettingsSelector}), the slave
 * project checkboxes ({@link SlaveProjectSelector}, main device only) and the advanced settings
 * ({@link AdvancedSettingsSelector}).
 * <p>
 * Order of calls: init, createControls, initializeControls for every device of the page, then
 * {@link #postInitializeControls()}, which needs the other devices' selectors to exist. The viewer
 * registers it as a change listener and so reaches every part's handleChange.
 */
public class ProjectCreationSettingsSelector
		implements ICreationSettingsSelector, BasePropertiesPageViewer.IChangeListener
{
	private final Device device;
	private final int deviceIndex;

	private final ProjectNameSelector nameSelector;
	private final CoreSettingsSelector coreSettingsSelector;
	private final AdvancedSettingsSelector advancedSettingsSelector;
	private final SlaveProjectSelector slaveProjectSelector;	// null for a slave device

	private boolean controlsCreated;

	/**
	 * @param deviceIndex 0 for the device the user chose, 1.. for its slave devices
	 * @param withSlaveProjects whether to offer the device's slave projects
	 */
	public ProjectCreationSettingsSelector(ProjectSettingsPageViewer viewer, Device device, int deviceIndex,
			boolean withSlaveProjects)
	{
		this.device = device;
		this.deviceIndex = deviceIndex;
		nameSelector = new ProjectNameSelector(viewer, device, deviceIndex);
		coreSettingsSelector = new CoreSettingsSelector(viewer, device);
		advancedSettingsSelector = new AdvancedSettingsSelector(viewer, device);
		slaveProjectSelector = withSlaveProjects ? new SlaveProjectSelector(this, viewer, device, deviceIndex) : null;

		// The compiler row belongs under the project name and location (3 columns there as well),
		// visible in basic mode too. Only one host may create it.
		nameSelector.setCoreSettingsSelector(coreSettingsSelector);
	}

	public Device getDevice()
	{
		return device;
	}

	public int getDeviceIndex()
	{
		return deviceIndex;
	}

	@Override
	public Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
	{
		nameSelector.init(cmd, pageSettings);
		coreSettingsSelector.init(cmd, pageSettings);
		advancedSettingsSelector.init(cmd, pageSettings);
		if (slaveProjectSelector != null)
			slaveProjectSelector.init(cmd, pageSettings);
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
			slaveProjectSelector.createControls(clientArea);
		advancedSettingsSelector.createControls(clientArea);
		controlsCreated = true;
	}

	/** The compiler first: the advanced settings read the selected compiler version. */
	@Override
	public void initializeControls()
	{
		nameSelector.initializeControls();
		coreSettingsSelector.initializeControls();
		advancedSettingsSelector.initializeControls();
		if (slaveProjectSelector != null)
			slaveProjectSelector.initializeControls();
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
		nameSelector.handleChange(property);
		coreSettingsSelector.handleChange(property);
		advancedSettingsSelector.handleChange(property);
		if (slaveProjectSelector != null)
			slaveProjectSelector.handleChange(property);
	}

	@Override
	public void forgetInitialValues_deviceSpecific()
	{
		coreSettingsSelector.forgetInitialValues_deviceSpecific();
		advancedSettingsSelector.forgetInitialValues_deviceSpecific();
	}

	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
		coreSettingsSelector.forgetInitialValues_toolChainSpecific();
		advancedSettingsSelector.forgetInitialValues_toolChainSpecific();
	}

	@Override
	public void persistPageSettings(IDialogSettings pageSettings)
	{
		coreSettingsSelector.persistPageSettings(pageSettings);
		advancedSettingsSelector.persistPageSettings(pageSettings);
	}

	@Override
	public void captureUserInput(CCSProjectCreationCommand cmd)
	{
		cmd.name = getSelectedProjectName();
		cmd.location = nameSelector.getSelectedProjectLocation();
		coreSettingsSelector.captureUserInput(cmd);
		advancedSettingsSelector.captureUserInput(cmd);
		if (slaveProjectSelector != null)
			slaveProjectSelector.captureUserInput(cmd);
	}

	@Override
	public String getErrorMessage()
	{
		if (!controlsCreated)
			return null;
		String msg = nameSelector.getErrorMessage();
		if (msg == null)
			msg = coreSettingsSelector.getErrorMessage();
		if (msg == null)
			msg = advancedSettingsSelector.getErrorMessage();
		if (msg == null && slaveProjectSelector != null)
			msg = slaveProjectSelector.getErrorMessage();
		return msg;
	}

	@Override
	public String getWarningMessage()
	{
		if (!controlsCreated)
			return null;
		String msg = nameSelector.getWarningMessage();
		// The compiler checks need a selected version (there is none when no compiler is installed,
		// which getErrorMessage reports).
		if (msg == null && coreSettingsSelector.getSelectedCodegenVersion() != null)
			msg = coreSettingsSelector.getWarningMessage();
		if (msg == null)
			msg = advancedSettingsSelector.getWarningMessage();
		if (msg == null && slaveProjectSelector != null)
			msg = slaveProjectSelector.getWarningMessage();
		return msg;
	}

	@Override
	public String getInfoMessage()
	{
		if (!controlsCreated)
			return null;
		String msg = nameSelector.getInfoMessage();
		if (msg == null)
			msg = coreSettingsSelector.getInfoMessage();
		if (msg == null)
			msg = advancedSettingsSelector.getInfoMessage();
		if (msg == null && slaveProjectSelector != null)
			msg = slaveProjectSelector.getInfoMessage();
		return msg;
	}

	@Override
	public boolean isComplete()
	{
		return controlsCreated
				&& nameSelector.isComplete()
				&& coreSettingsSelector.isComplete()
				&& advancedSettingsSelector.isComplete()
				&& (slaveProjectSelector == null || slaveProjectSelector.isComplete());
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
		return controlsCreated ? coreSettingsSelector.getSelectedCodegenVersion() : null;
	}

	/** @return the selected output type, null when none is selected or before the controls exist */
	public OutputTypeReference getSelectedOutputType()
	{
		return controlsCreated ? advancedSettingsSelector.getSelectedOutputType() : null;
	}

	/** @return the ids of the checked slave project directives, null if the device has none */
	public Set<String> getEnabledSlaveProjectDirectives()
	{
		return slaveProjectSelector != null ? slaveProjectSelector.getEnabledSlaveProjectDirectives() : null;
	}

	/** @return the slave devices the device's directives name; empty if none */
	public Set<Device> getCandidateSlaveDevices()
	{
		return slaveProjectSelector != null ? slaveProjectSelector.getCandidateSlaveDevices()
				: Collections.<Device>emptySet();
	}
}
