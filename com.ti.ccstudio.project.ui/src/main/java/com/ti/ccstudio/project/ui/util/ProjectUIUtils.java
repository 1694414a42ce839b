package com.ti.ccstudio.project.ui.util;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helpers of the project UI that other bundles may call.
 */
public final class ProjectUIUtils
{
	/**
	 * Project names become file, folder and build-artifact names and appear unquoted in makefiles and
	 * on tool command lines, so only these characters are allowed.
	 */
	private static final Pattern VALID_PROJECT_NAME = Pattern.compile("[A-Za-z0-9_.\\-]+"); //$NON-NLS-1$

	private ProjectUIUtils()
	{
	}

	/**
	 * @return OK if the name is a valid workspace project name made only of letters, digits, '_',
	 *         '.' and '-'; otherwise an error whose message can be shown on the page
	 */
	public static IStatus validateProjectName(String name)
	{
		IStatus status = ResourcesPlugin.getWorkspace().validateName(name == null ? "" : name, IResource.PROJECT); //$NON-NLS-1$
		if (!status.isOK())
			return status;
		if (!VALID_PROJECT_NAME.matcher(name).matches())
			return new Status(IStatus.ERROR, ProjectUIPlugin.PLUGIN_ID,
					ProjectUIMessages.projectSettingsPage_error_invalidProjectName);
		return Status.OK_STATUS;
	}
}
