package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the selectors that exist only on the new-project page. Every member but createControls
 * has a neutral default, so a subclass overrides only what it shows.
 */
public abstract class AbstractCreationSettingsSelector implements ICreationSettingsSelector
{
	protected final BasePropertiesPageViewer viewer;

	/** Set by {@link #initializeControls()}; notifications before it are not for this selector. */
	protected boolean isInitialized;

	protected AbstractCreationSettingsSelector(BasePropertiesPageViewer viewer)
	{
		this.viewer = viewer;
	}

	@Override
	public Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings)
	{
		return null;
	}

	@Override
	public abstract void createControls(Composite parent);

	@Override
	public void initializeControls()
	{
		isInitialized = true;
	}

	@Override
	public void handleChange(String property)
	{
	}

	@Override
	public void persistPageSettings(IDialogSettings pageSettings)
	{
	}

	@Override
	public void captureUserInput(CCSProjectCreationCommand cmd)
	{
	}

	@Override
	public String getErrorMessage()
	{
		return null;
	}

	@Override
	public String getWarningMessage()
	{
		return null;
	}

	@Override
	public String getInfoMessage()
	{
		return null;
	}

	@Override
	public boolean isComplete()
	{
		return true;
	}
}
