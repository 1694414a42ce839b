/*
 * A TitleAreaDialog that lists the compiler versions CodegenToolDiscoveryManager reports for a
 * family and returns the one the user picks. List rows are added in the same order as the versions
 * list, so a selection index maps straight to a Version. updateSelection() turns the current index
 * into selectedVersion and from it sets the error message and the enabled state of OK. It runs on
 * every selection, on double-click before OK, and once more after the buttons exist. okPressed()
 * refuses to close while nothing is selected.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.Version;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists every installed compiler version of a device family and lets the user pick one. OK is
 * enabled only while a version is selected, so {@link #getSelectedVersion()} is non-null after OK.
 */
public class DetailedCodegenToolsSelectionDialog extends TitleAreaDialog
{
	private final ISAFamily family;
	private final Version preselectedVersion;
	/**
	 * Index i of this list is row i of lstVersions; updateSelection() depends on that.
	 */
	private List<Version> versions;
	private org.eclipse.swt.widgets.List lstVersions;
	/**
	 * Null whenever no row is selected; written only by updateSelection().
	 */
	private Version selectedVersion;

	/**
	 * @param preselectedVersion the version to select initially; may be null
	 */
	public DetailedCodegenToolsSelectionDialog(Shell parentShell, ISAFamily family, Version preselectedVersion)
	{
		super(parentShell);
		this.family = family;
		this.preselectedVersion = preselectedVersion;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(ProjectUIMessages.detailedCodegenToolsSelectionDialog_title);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(ProjectUIMessages.detailedCodegenToolsSelectionDialog_title);
		setMessage(ProjectUIMessages.detailedCodegenToolsSelectionDialog_description);

		Composite client = new Composite(area, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		client.setLayout(layout);

		new Label(client, SWT.NONE).setText(ProjectUIMessages.detailedCodegenToolsSelectionDialog_deviceFamily);
		new Label(client, SWT.NONE).setText(family != null ? family.getName() : ""); //$NON-NLS-1$

		Label lbl = new Label(client, SWT.NONE);
		lbl.setText(ProjectUIMessages.detailedCodegenToolsSelectionDialog_codegenTools);
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		lstVersions = new org.eclipse.swt.widgets.List(client, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Sizes the list to show about ten rows.
		gd.heightHint = lstVersions.getItemHeight() * 10;
		gd.widthHint = 360;
		lstVersions.setLayoutData(gd);

		versions = family != null ? CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(family) : List.of();
		for (int i = 0; i < versions.size(); i++)
		{
			lstVersions.add(versions.get(i).toDisplayString(true));
			// The preselected version is selected only if it equals a listed version; when it is
			// null or not found, nothing is selected and the dialog opens with the error message
			// and OK disabled.
			if (versions.get(i).equals(preselectedVersion))
				lstVersions.select(i);
		}
		lstVersions.showSelection();

		lstVersions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				updateSelection();
				// A double-click first records the row and then confirms the dialog, like pressing
				// OK.
				okPressed();
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// The OK button exists only after the button bar is built, which JFace does after the
		// dialog area. This call sets its initial enabled state, and the null check in
		// updateSelection() covers the earlier calls.
		updateSelection();
	}

	private void updateSelection()
	{
		int index = lstVersions.getSelectionIndex();
		// An index of -1 (no selection) gives null, e.g. an empty list.
		selectedVersion = index >= 0 ? versions.get(index) : null;
		setErrorMessage(selectedVersion == null
				? ProjectUIMessages.detailedCodegenToolsSelectionDialog_error_noToolSelected : null);
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(selectedVersion != null);
	}

	@Override
	protected void okPressed()
	{
		// Guards paths that reach okPressed() without a selection, such as a double-click when no
		// row is selected.
		if (selectedVersion == null)
			return;
		super.okPressed();
	}

	/** @return the version chosen by the user; non-null after OK */
	public Version getSelectedVersion()
	{
		return selectedVersion;
	}
}
