package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;

/**
 * A part of the new-project page. The page calls, in this order: init, createControls,
 * initializeControls; then handleChange for every change notification; the message and
 * completion getters whenever it validates; and on Finish captureUserInput and
 * persistPageSettings.
 */
public interface ICreationSettingsSelector
{
	/**
	 * Seeds the initial values: from the command when it targets the selector's device, otherwise
	 * from the remembered page settings.
	 *
	 * @return a context object, or null
	 */
	Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings);

	void createControls(Composite parent);

	void initializeControls();

	void handleChange(String property);

	/** Remembers the user's choices for the next session. */
	void persistPageSettings(IDialogSettings pageSettings);

	/** Copies the widget values into the command. */
	void captureUserInput(CCSProjectCreationCommand cmd);

	String getErrorMessage();

	String getWarningMessage();

	String getInfoMessage();

	boolean isComplete();
}
