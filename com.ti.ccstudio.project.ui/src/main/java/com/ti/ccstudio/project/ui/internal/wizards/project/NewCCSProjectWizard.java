/*
 * Collects the device and project settings on a single page, and on Finish builds a creation
 * command from the chosen device's selector, stores the page's choices, and runs the creation in a
 * forked, non-cancelable operation. Failures are logged and shown on the page, which keeps the
 * wizard open; a created project is selected and revealed in the active window. Page choices are
 * kept in a dialog settings section shared across openings of the wizard.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.widgets.ProjectCreationSettingsSelector;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.ui.util.CommonUIUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * File > New > CCS Project: one page to choose the device and the project settings. Finish creates
 * the project, and the slave projects checked on the page, through the {@link ProjectCreator}.
 */
public class NewCCSProjectWizard extends Wizard implements INewWizard
{
	private static final String NEW_CCS_PROJECT_SECTION = "CCS.NewCCSProjectWizard"; //$NON-NLS-1$

	private IWorkbench workbench;
	private ProjectSettingsPage projectSettingsPage;

	public NewCCSProjectWizard()
	{
		setWindowTitle(ProjectUIMessages.newCCSProjectWizard_title);
		setDefaultPageImageDescriptor(ProjectUIPlugin.getImageDescriptor(ProjectUIImages.BAN__NEW_PROJ));
		setNeedsProgressMonitor(true);

		// Reuses the plugin's existing section when there is one, so choices made in earlier runs
		// of the wizard come back; otherwise the section is created empty.
		IDialogSettings workbenchSettings = ProjectUIPlugin.getDefault().getDialogSettings();
		IDialogSettings wizardSettings = workbenchSettings.getSection(NEW_CCS_PROJECT_SECTION);
		if (wizardSettings == null)
			wizardSettings = workbenchSettings.addNewSection(NEW_CCS_PROJECT_SECTION);
		setDialogSettings(wizardSettings);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		this.workbench = workbench;
	}

	@Override
	public void addPages()
	{
		addPage(projectSettingsPage = new ProjectSettingsPage());
	}

	@Override
	public boolean performFinish()
	{
		Device device = projectSettingsPage.getDevice();
		ProjectCreationSettingsSelector selector = projectSettingsPage.getViewer().getProjectSettingsSelector(device);
		// The command takes the main device's selector's project name; captureUserInput then
		// copies the rest of that selector's choices into it.
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(selector.getSelectedProjectName(), device);
		selector.captureUserInput(cmd);
		projectSettingsPage.persistPageSettings();

		CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
		// A one-element array lets the lambda hand back the project, since a lambda can only
		// capture effectively final locals.
		IProject[] project = new IProject[1];
		try
		{
			// Forked and not cancelable; a CoreException must be wrapped because the runnable may
			// only throw InvocationTargetException or InterruptedException.
			getContainer().run(true, false, monitor -> {
				try
				{
					project[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback, monitor);
				}
				catch (CoreException x)
				{
					throw new InvocationTargetException(x);
				}
			});
		}
		catch (InvocationTargetException x)
		{
			ProjectUIPlugin.log(x.getCause());
			// Returning false keeps the wizard open with the cause's message on the page.
			projectSettingsPage.setErrorMessage(x.getCause().getMessage());
			return false;
		}
		catch (InterruptedException x)
		{
			return false;
		}

		// Problems that did not stop the creation (e.g. a device file not found) go to the log.
		if (!callback.issues.isEmpty())
			ProjectUIPlugin.log(callback.getMultiStatus());
		// No exception but no project: shows the first collected issue, or clears the message when
		// there was none.
		if (project[0] == null)
		{
			IStatus[] issues = callback.getMultiStatus().getChildren();
			projectSettingsPage.setErrorMessage(issues.length > 0 ? issues[0].getMessage() : null);
			return false;
		}
		// workbench is null if init was never called, so revealing is then skipped.
		if (workbench != null)
			CommonUIUtil.selectAndReveal(project[0], workbench.getActiveWorkbenchWindow());
		return true;
	}
}
