package com.ti.ccstudio.project.ui.internal.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field editor for one build option, named by the option's definition. Beside creating its
 * controls it tells the tool-settings page which control plays the label and where it placed
 * itself.
 */
public interface ICustomBuildOptionEditor2
{
	/**
	 * Creates the editor's controls for the option.
	 *
	 * @param extraArgument the definition's editor argument, e.g. "command=-x; supportsFlagMode=true;"
	 * @return false if the editor could not be initialised (no controls were created)
	 */
	boolean init(IOption option, String extraArgument, String preferenceName, Composite parent);

	/** @return the controls that show the option's tool tip, or null for the default ones */
	Control[] getToolTipSources();

	/** @return the control acting as the editor's label (e.g. a checkbox), or null */
	Control getAdjustedLabelControl();

	/** @return the composite holding the editor's controls, or null when it is the given parent */
	Composite getAdjustedFieldEditorParent();
}
