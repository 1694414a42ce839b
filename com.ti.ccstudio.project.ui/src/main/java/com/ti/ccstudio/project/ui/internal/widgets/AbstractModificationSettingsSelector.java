package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.util.CommonUIUtil.XCombo;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Base of the selectors that serve both the new-project page and the properties of an existing
 * configuration. {@link #displayedConfiguration} tells the two apart: it is null while a project is
 * being created.
 * <p>
 * Combos are filled by code between {@link #startUpdate(XCombo)} and {@link #endUpdate(XCombo)}.
 * Their listeners ask {@link #isIgnoreEvents(XCombo)} and stay silent meanwhile; when the outermost
 * update ends with a different value, endUpdate fires one modify event so the listeners see the
 * final value once. A selector keeps the default of a combo under the data key
 * {@link #DATA__DEFAULT_VALUE}; {@link #isUserModified(XCombo)} compares against it.
 */
public abstract class AbstractModificationSettingsSelector implements BasePropertiesPageViewer.IChangeListener
{
	/** Data key under which a selector stores the default value of a combo. */
	public static final String DATA__DEFAULT_VALUE = "DEFAULT_VALUE"; //$NON-NLS-1$

	protected final BasePropertiesPageViewer viewer;

	/** False until {@link #initializeControls()} of this base ran. */
	protected boolean isInitialized;

	/** The configuration being modified; null while a project is being created. */
	protected IConfiguration displayedConfiguration;

	private boolean isDirty;

	/** Combos inside an update, with the nesting depth and the value they had when it began. */
	private final Map<XCombo, UpdateState> updates = new IdentityHashMap<XCombo, UpdateState>();

	private static class UpdateState
	{
		int depth;
		String text;
		Object value;
	}

	protected AbstractModificationSettingsSelector(BasePropertiesPageViewer viewer)
	{
		this.viewer = viewer;
	}

	/** Shows the settings of an existing configuration. */
	public Object init(IConfiguration configuration)
	{
		this.displayedConfiguration = configuration;
		return null;
	}

	/** Shows the defaults for an existing configuration (after its device or toolchain changed). */
	public Object initWithDefaults(IConfiguration configuration)
	{
		this.displayedConfiguration = configuration;
		return null;
	}

	/** Drops the initial values that depend on the device. */
	@Override
	public void forgetInitialValues_deviceSpecific()
	{
	}

	/** Drops the initial values that depend on the toolchain. */
	@Override
	public void forgetInitialValues_toolChainSpecific()
	{
	}

	public abstract void createControls(Composite parent);

	public void initializeControls()
	{
		isInitialized = true;
	}

	@Override
	public void handleChange(String property)
	{
	}

	/** Applies a change asked for by another part of the page, e.g. a file to use. */
	public void handleSideEffect(String sideEffect, Object... args)
	{
	}

	public String getErrorMessage()
	{
		return null;
	}

	public String getWarningMessage()
	{
		return null;
	}

	public String getInfoMessage()
	{
		return null;
	}

	public boolean isComplete()
	{
		return true;
	}

	/** Marks the settings as changed; changes made while the controls are first filled do not count. */
	protected void setIsDirty()
	{
		if (isInitialized)
			isDirty = true;
	}

	public boolean isDirty()
	{
		return isDirty;
	}

	// ---- programmatic updates of combos

	protected void startUpdate(XCombo combo)
	{
		if (combo == null)
			return;
		UpdateState state = updates.get(combo);
		if (state == null)
		{
			state = new UpdateState();
			state.text = combo.getText();
			state.value = combo.getData(state.text);
			updates.put(combo, state);
		}
		state.depth++;
	}

	protected void endUpdate(XCombo combo)
	{
		if (combo == null)
			return;
		UpdateState state = updates.get(combo);
		if (state == null || --state.depth > 0)
			return;
		updates.remove(combo);

		Control control = combo.getControl();
		if (control == null || control.isDisposed())
			return;
		String text = combo.getText();
		if (!text.equals(state.text) || combo.getData(text) != state.value)
			control.notifyListeners(SWT.Modify, new Event());
	}

	/** @return true while the combo is being filled by code */
	protected boolean isIgnoreEvents(XCombo combo)
	{
		return updates.containsKey(combo);
	}

	/**
	 * @return true when the combo shows something other than its default: the value behind the
	 *         selected item (or the typed text, as a path when the default is a path) differs
	 *         from the {@link #DATA__DEFAULT_VALUE} data. The "automatic" entry counts as the
	 *         default.
	 */
	protected boolean isUserModified(XCombo combo)
	{
		if (combo == null)
			return false;
		String text = combo.getText();
		if (text.equals(ProjectUIMessages.entry_automatic))
			return false;

		Object defaultValue = combo.getData(DATA__DEFAULT_VALUE);
		Object value = combo.getData(text);
		if (value == null)
		{
			if (defaultValue instanceof IPath)
				value = text.equals(ProjectUIMessages.entry_none) ? Path.EMPTY : Path.fromOSString(text);
			else if (!text.isEmpty())
				value = text;
		}
		return !Objects.equals(value, defaultValue);
	}

	// ---- label / combo / button rows

	protected void enable(XCombo combo, Label label, Button button)
	{
		setEnabled(true, combo, label, button);
	}

	protected void disable(XCombo combo, Label label, Button button)
	{
		setEnabled(false, combo, label, button);
	}

	private static void setEnabled(boolean enabled, XCombo combo, Label label, Button button)
	{
		if (combo != null && !combo.getControl().isDisposed())
			combo.getControl().setEnabled(enabled);
		if (label != null && !label.isDisposed())
			label.setEnabled(enabled);
		if (button != null && !button.isDisposed())
			button.setEnabled(enabled);
	}
}
