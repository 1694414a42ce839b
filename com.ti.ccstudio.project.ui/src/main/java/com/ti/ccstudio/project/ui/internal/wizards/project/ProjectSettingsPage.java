package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectCreationSettingsSelector;
import com.ti.common.ui.util.CommonUIUtil;
import com.ti.common.ui.util.CommonUIUtil.XCombo;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The page of the new-project wizard: the device (family and variant) on top, and below it the
 * settings of the project for that device and of its slave projects ({@link ProjectSettingsPageViewer}).
 * <p>
 * The choices are remembered in the wizard's dialog settings: the device, and per device what its
 * selectors persist.
 */
public class ProjectSettingsPage extends WizardPage
{
	private static final String STG__DEVICE = "CCS.DEVICE"; //$NON-NLS-1$

	private final ProjectSettingsPageViewer viewer = new ProjectSettingsPageViewer(this::validatePage);

	private XCombo cboFamily;
	private XCombo cboVariant;
	private boolean isFillingVariants;

	public ProjectSettingsPage()
	{
		super("CCS.ProjectSettingsPage"); //$NON-NLS-1$
		setTitle(ProjectUIMessages.projectSettingsPage_title);
		setDescription(ProjectUIMessages.projectSettingsPage_description);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite clientArea = new Composite(parent, SWT.NONE);
		clientArea.setLayout(new GridLayout());

		Group grpDevice = new Group(clientArea, SWT.NONE);
		grpDevice.setText(ProjectUIMessages.configurationPropertiesPageContribution_device);
		grpDevice.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		grpDevice.setLayout(new GridLayout(2, false));

		new Label(grpDevice, SWT.NONE).setText(ProjectUIMessages.configurationPropertiesPageContribution_family);
		cboFamily = CommonUIUtil.createCombo(grpDevice, SWT.BORDER | SWT.READ_ONLY, true);
		cboFamily.getControl().setLayoutData(CommonUIUtil.createGridData(cboFamily.getControl(), true, false));
		for (ISAFamily family : ISAFamily.getInstances())
		{
			cboFamily.add(family.getName());
			cboFamily.setData(family.getName(), family);
		}

		new Label(grpDevice, SWT.NONE).setText(ProjectUIMessages.configurationPropertiesPageContribution_variant);
		cboVariant = CommonUIUtil.createCombo(grpDevice, SWT.BORDER | SWT.READ_ONLY, true);
		cboVariant.getControl().setLayoutData(CommonUIUtil.createGridData(cboVariant.getControl(), true, false));

		viewer.createControls(clientArea);
		setControl(clientArea);

		// The remembered device, else the first of the first family
		String deviceId = getSettings().get(STG__DEVICE);
		Device device = deviceId != null ? Device.getInstance(deviceId) : null;
		if (device != null)
			cboFamily.setText(device.getISAFamily().getName());
		else
			cboFamily.select(0);
		fillVariants(device);

		cboFamily.addModifyListener(e -> fillVariants(null));
		cboVariant.addModifyListener(e -> {
			if (!isFillingVariants)
				setDevice(getDevice());
		});
	}

	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Groups know their true size only once shown: then let the dialog grow to fit them.
		if (visible)
			getShell().getDisplay().asyncExec(() -> {
				if (!getControl().isDisposed())
					CommonUIUtil.repack((Composite) getControl());
			});
	}

	private void fillVariants(Device selected)
	{
		isFillingVariants = true;
		try
		{
			cboVariant.removeAll();
			ISAFamily family = (ISAFamily) cboFamily.getData(cboFamily.getText());
			if (family != null)
			{
				for (Device device : Device.getInstances(family))
				{
					cboVariant.add(device.getName());
					cboVariant.setData(device.getName(), device);
				}
			}
			if (selected != null)
				cboVariant.setText(selected.getName());
			if (cboVariant.getText().isEmpty())
				cboVariant.select(0);
		}
		finally
		{
			isFillingVariants = false;
		}
		setDevice(getDevice());
	}

	/** Shows the settings of the device; a project name already typed is kept. */
	private void setDevice(Device device)
	{
		if (device != null && device == viewer.getDevice())
			return;
		ProjectCreationSettingsSelector old = viewer.getProjectSettingsSelector(viewer.getDevice());
		String projectName = old != null ? old.getSelectedProjectName() : ""; //$NON-NLS-1$

		viewer.setDevice(device, null, device != null ? getSettings(device) : null);

		ProjectCreationSettingsSelector selector = viewer.getProjectSettingsSelector(device);
		if (selector != null && !projectName.isEmpty())
			selector.getProjectNameControl().setText(projectName);
		CommonUIUtil.repack((Composite) getControl());
	}

	/** @return the device chosen on the page, or null */
	public Device getDevice()
	{
		return (Device) cboVariant.getData(cboVariant.getText());
	}

	public ProjectSettingsPageViewer getViewer()
	{
		return viewer;
	}

	/**
	 * The selectors that take part in the creation: the chosen device's, and those of the slave
	 * devices that have a project name (the slave project selector empties it when its project is
	 * not wanted).
	 */
	private boolean isActive(ProjectCreationSettingsSelector selector)
	{
		return selector.getDeviceIndex() == 0 || !selector.getSelectedProjectName().isEmpty();
	}

	/** Shows the first error, else warning, else info of the selectors; complete when all are. */
	private void validatePage()
	{
		String error = viewer.getDevice() == null ? ProjectUIMessages.configurationPropertiesPageContribution_error_noDevices : null;
		String warning = null;
		String info = null;
		boolean complete = error == null;
		Set<String> projectNames = new HashSet<String>();
		for (ProjectCreationSettingsSelector selector : viewer.getProjectSettingsSelectors())
		{
			if (!isActive(selector))
				continue;
			if (error == null)
				error = selector.getErrorMessage();
			// The projects of one page must differ from each other as well
			if (error == null && !projectNames.add(selector.getSelectedProjectName()))
				error = ProjectUIMessages.projectSettingsPage_error_projectExists;
			if (warning == null)
				warning = selector.getWarningMessage();
			if (info == null)
				info = selector.getInfoMessage();
			complete &= selector.isComplete();
		}
		setErrorMessage(error);
		if (warning != null)
			setMessage(warning, IMessageProvider.WARNING);
		else if (info != null)
			setMessage(info, IMessageProvider.INFORMATION);
		else
			setMessage(null);
		setPageComplete(error == null && complete);
	}

	/** Remembers the device and the user's choices for it. */
	public void persistPageSettings()
	{
		Device device = getDevice();
		if (device == null)
			return;
		getSettings().put(STG__DEVICE, device.getId());
		viewer.getProjectSettingsSelector(device).persistPageSettings(getSettings(device));
	}

	private IDialogSettings getSettings()
	{
		return getWizard().getDialogSettings();
	}

	/** The section of the device's remembered choices. */
	private IDialogSettings getSettings(Device device)
	{
		IDialogSettings section = getSettings().getSection(device.getId());
		return section != null ? section : getSettings().addNewSection(device.getId());
	}
}
