/*
 * Builds the project name and location fields of a creation wizard page for one device and checks
 * what the user enters. Call init first: it loads the command's preset name, location and
 * edit-lock bits. createControls then builds the widgets and applies those locks, and
 * initializeControls fills them in. Edits to either field are reported through viewer.notifyChange
 * so the page can ask getErrorMessage, getInfoMessage and isComplete again. A static map, shared
 * by every instance, keeps the last typed name for each device index.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPreferences;
import com.ti.ccstudio.project.ui.util.ProjectUIUtils;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class ProjectNameSelector extends AbstractCreationSettingsSelector
{
	/**
	 * Builds the change key for one device's name field, for example index 2 gives
	 * "PROJECT_NAME__2". This lets several selectors on one page report separate name changes.
	 */
	public static final String PROP__PROJECT_NAME(int deviceIndex) {
		return "PROJECT_NAME__" + deviceIndex;
	}
	public static final String PROP__PROJECT_LOCATION = "PROJECT_LOCATION";
	public static final String PROP__USE_DEFAULT_LOCATION = "USE_DEFAULT_LOCATION";

	/**
	 * Preference key holding the directory last picked with Browse, used as the dialog's starting
	 * folder when the location field is empty.
	 */
	private static final String STG__PROJECT_LOCATION = "CCS.PROJECT_LOCATION";

	// Last entered project names, keyed by device index
	private static final Map<Integer, String> lastProjectNames = new HashMap<Integer, String>();

	private final Device device;
	/**
	 * Keys both the name-change property and the lastProjectNames entry for this selector.
	 */
	private final int deviceIndex;

	private CoreSettingsSelector coreSettingsSelector;

	// User input settings
	private String initialProjectName;
	private IPath initialProjectLocation;		// null means use default location

	// Composite
	private Composite clientArea;

	private Text txtProjectName;
	private Label lblProjectLocation;
	private Text txtProjectLocation;
	private Button btnBrowse;
	private Button chkUseDefaultLocation;

	/**
	 * Set in init and read only in createControls, so they take effect only when init runs first.
	 */
	private boolean flag_disallowNameEdit;
	private boolean flag_disallowLocationEdit;


	public ProjectNameSelector(BasePropertiesPageViewer viewer, Device device, int deviceIndex)
	{
		super(viewer);
		this.device = device;
		this.deviceIndex = deviceIndex;
	}

	@Override
	public Object init(ProjectCreator.CCSProjectCreationCommand cmd, IDialogSettings tabSettings)
	{
		super.init(cmd, tabSettings);

		// Clear all caches if we're beginning a new page
		lastProjectNames.clear();

		// Presets are copied only when the command targets this exact Device instance (reference
		// equality). Otherwise the fields keep their earlier values.
		if (cmd != null && cmd.device == device)
		{
			initialProjectName = cmd.name;
			initialProjectLocation = cmd.location;
			// Bit 0x2 makes the name field read-only, and bit 0x10 disables the default-location
			// checkbox so the location mode cannot be changed.
			flag_disallowNameEdit = ((cmd.wizardFlags & 0x2) != 0);
			flag_disallowLocationEdit = ((cmd.wizardFlags & 0x10) != 0);
		}

		return null;
	}

	public void setCoreSettingsSelector(CoreSettingsSelector coreSettingsSelector)
	{
		this.coreSettingsSelector = coreSettingsSelector;
	}

	@Override
	public void createControls(Composite parent)
	{
		this.clientArea = new Composite(parent, SWT.NONE);
		clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		clientArea.setLayout(new GridLayout(3, false));

		Label lbl;

		lbl = new Label(clientArea, SWT.NONE);
		lbl.setText(ProjectUIMessages.projectSettingsPage_projectName);
		this.txtProjectName = new Text(clientArea, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.widthHint = 420;
		txtProjectName.setLayoutData(gd);
		// While the default location is in use, each name edit recomputes the location text. That
		// setText fires the location field's own modify listener, so a location change is reported
		// as well as the name change.
		txtProjectName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				if (useDefaultProjectLocation())
					txtProjectLocation.setText(TextProcessor.process(composeDefaultProjectLocation()));

				viewer.notifyChange(PROP__PROJECT_NAME(deviceIndex));

				// Save this project name
				lastProjectNames.put(deviceIndex, txtProjectName.getText());
			}
		});

		// Use default for project location button
		chkUseDefaultLocation = new Button(clientArea, SWT.CHECK);
		chkUseDefaultLocation.setText(ProjectUIMessages.projectSettingsPage_useDefaultLocation);
		chkUseDefaultLocation.setSelection(true);
		GridData gdChk = new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1);
		gdChk.verticalIndent = 5;
		chkUseDefaultLocation.setLayoutData(gdChk);
		// userPath lives in this one listener instance and starts empty, so unchecking before ever
		// checking again leaves the location field blank.
		chkUseDefaultLocation.addSelectionListener(new SelectionAdapter() {
			// Keep a backup of the user's project location
			private String userPath = "";
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The selection has already flipped when this runs, so true here means the box was
				// just checked and the typed path must be saved before it is overwritten.
				if (useDefaultProjectLocation())
				{
					// Save the old location
					userPath = TextProcessor.deprocess(txtProjectLocation.getText());

					txtProjectLocation.setText(TextProcessor.process(composeDefaultProjectLocation()));
				}
				else
				{
					// Restore the old location
					txtProjectLocation.setText(TextProcessor.process(userPath));
				}

				// Re-enable the location widgets only when a custom location is in use.
				enableProjectLocationControls(!useDefaultProjectLocation());
				viewer.notifyChange(PROP__USE_DEFAULT_LOCATION);
			}
		});


		// Project location
		this.lblProjectLocation = new Label(clientArea, SWT.NONE);
		lblProjectLocation.setText(ProjectUIMessages.projectSettingsPage_location);
		// Right align label
		GridData gdLbl = new GridData();
		gdLbl.horizontalAlignment = SWT.RIGHT;
		lblProjectLocation.setLayoutData(gdLbl);

		this.txtProjectLocation = new Text(clientArea, SWT.BORDER);
		this.txtProjectLocation.setLayoutData(CommonUIUtil.createGridData(txtProjectLocation, true, false));
		txtProjectLocation.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e)
			{
				viewer.notifyChange(PROP__PROJECT_LOCATION);
			}
		});

		this.btnBrowse = new Button(clientArea, SWT.PUSH);
		btnBrowse.setText(CommonUIMessages.btnBrowse_label);
		btnBrowse.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowse), SWT.DEFAULT));
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				String selectedDirectory = null;

				String dirName = TextProcessor.deprocess(txtProjectLocation.getText());
				// An empty field falls back to the stored preference. A typed path that is not an
				// existing directory is dropped, so the dialog opens at its own default.
				if (dirName.equals("")) // Project location not set yet
				{
					// Fetch last saved location from pref store
					String value = ProjectUIPreferences.get(STG__PROJECT_LOCATION);
					if (value != null)
					{
						dirName = value;
					}
				}
				else
				{
					// Verify existing path as valid directory
					File dirFile = new File(dirName);
					if (!dirFile.isDirectory())
					{
						dirName = "";
					}
				}
				// dialog.open returns null when cancelled, which leaves both the field and the
				// stored preference unchanged.
				DirectoryDialog dialog = new DirectoryDialog(txtProjectLocation.getShell(), SWT.SHEET);
				dialog.setMessage(ProjectUIMessages.projectSettingsPage_dlgTitle_selectLocation);
				dialog.setFilterPath(dirName);

				selectedDirectory = dialog.open();

				if (selectedDirectory != null)
				{
					txtProjectLocation.setText(TextProcessor.process(selectedDirectory));

					// Save last chosen location for next wizard page
					ProjectUIPreferences.set(STG__PROJECT_LOCATION, selectedDirectory);
				}
			}
		});

		// Initially disable location fields
		enableProjectLocationControls(false);

		// Locks are applied after enableProjectLocationControls(false), so a locked checkbox still
		// leaves the location widgets disabled while the default is selected.
		if (flag_disallowNameEdit)
			txtProjectName.setEditable(false);
		if (flag_disallowLocationEdit)
			chkUseDefaultLocation.setEnabled(false);


		// Core settings
		if (coreSettingsSelector != null)
			coreSettingsSelector.createControls(clientArea);
	}

	/**
	 * Requires createControls to have run. A preset name takes priority over the cached one, and
	 * an empty cached name is ignored.
	 */
	@Override
	public void initializeControls()
	{
		// Preload project name if available
		if (initialProjectName != null)
			txtProjectName.setText(initialProjectName);
		else if (lastProjectNames.get(deviceIndex) != null && !lastProjectNames.get(deviceIndex).isEmpty())
			txtProjectName.setText(lastProjectNames.get(deviceIndex));

		// A preset location turns the default off before setting the text, so the location widgets
		// end up enabled.
		if (initialProjectLocation != null)
		{
			chkUseDefaultLocation.setSelection(false);
			txtProjectLocation.setText(initialProjectLocation.toString());
			enableProjectLocationControls(!useDefaultProjectLocation());
		}
		else
		{
			// this will trigger the correct UI updates
			txtProjectLocation.setText(TextProcessor.process(composeDefaultProjectLocation()));
		}

		super.initializeControls();
	}

	/**
	 * Trimmed, so a name of only spaces counts as empty.
	 */
	public String getSelectedProjectName()
	{
		return txtProjectName.getText().trim();
	}

	/**
	 * null signals the default location. Otherwise the displayed text is deprocessed before being
	 * turned into an OS path.
	 */
	public IPath getSelectedProjectLocation()
	{
		if (useDefaultProjectLocation())
			return null;
		else
			return Path.fromOSString(TextProcessor.deprocess(txtProjectLocation.getText()));
	}

	public boolean useDefaultProjectLocation()
	{
		return chkUseDefaultLocation.getSelection();
	}

	public Text getProjectNameControl()
	{
		return txtProjectName;
	}

	/**
	 * An empty name returns null here and is reported by getInfoMessage instead. Checks run in
	 * order: workspace name rules, extra naming rules, an existing project, then the location, and
	 * the first failure wins.
	 */
	@Override
	public String getErrorMessage()
	{
		String projectName = getSelectedProjectName();
		if (projectName.length() == 0)
			return null;

		// Check for a valid project name
		IStatus s = ResourcesPlugin.getWorkspace().validateName(projectName, IResource.PROJECT);
		if (!s.isOK())
			return s.getMessage();

		// Check the project name against additional rules
		s = ProjectUIUtils.validateProjectName(projectName);
		if (!s.isOK())
			return s.getMessage();

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (project.exists())
			return ProjectUIMessages.projectSettingsPage_error_projectExists;

		IPath locationPath = getSelectedProjectLocation();
		// With a custom location, an empty path also returns null for getInfoMessage to report. A
		// relative path such as "proj" is rejected before the workspace URI check.
		if (!useDefaultProjectLocation())
		{
			// When path not specified, edit box is empty
			if (locationPath.isEmpty())
				return null;

			// Relative paths are not accepted
			if (!locationPath.isAbsolute())
				return ProjectUIMessages.projectSettingsPage_error_invalidLocation;

			// Check the location against the workspace
			s = ResourcesPlugin.getWorkspace().validateProjectLocationURI(project, locationPath.toFile().toURI());
			if (!s.isOK())
				return s.getMessage();
		}
		else
		{
			// getSelectedProjectLocation returned null for the default case, so the path is
			// rebuilt here. For example, root /ws and name blinky gives /ws/blinky.
			locationPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(getSelectedProjectName());
		}

		// The location must not be an existing file
		File locationFile = locationPath.toFile();
		// Both checks apply to the default and custom locations alike: a plain file at that path,
		// or a folder already holding a .project file, blocks creation.
		if (locationFile.isFile())
			return ProjectUIMessages.projectSettingsPage_error_fileExists;

		// The location must not already contain a project description
		if (new File(locationFile, ".project").isFile())
			return ProjectUIMessages.projectSettingsPage_error_fileExists;

		// Only when every local check passes does the base class add its own checks.
		return super.getErrorMessage();
	}

	/**
	 * Mirrors isComplete: each missing input here also makes isComplete return false.
	 */
	@Override
	public String getInfoMessage()
	{
		if (getSelectedProjectName().isEmpty())
			return ProjectUIMessages.projectSettingsPage_error_noProjectName;

		if (!useDefaultProjectLocation() && getSelectedProjectLocation().isEmpty())
			return ProjectUIMessages.projectSettingsPage_error_noLocation;

		return super.getInfoMessage();
	}

	@Override
	public boolean isComplete()
	{
		if (getSelectedProjectName().isEmpty())
			return false;

		if (!useDefaultProjectLocation() && getSelectedProjectLocation().isEmpty())
			return false;

		return super.isComplete();
	}

	/**
	 * Depends on the current name field. With an empty name it yields just the workspace root
	 * location.
	 */
	private String composeDefaultProjectLocation()
	{
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().append(getSelectedProjectName()).toOSString();
	}

	/**
	 * Covers the label, text field and Browse button together. The checkbox is handled separately.
	 */
	private void enableProjectLocationControls(boolean enabled)
	{
		lblProjectLocation.setEnabled(enabled);
		txtProjectLocation.setEnabled(enabled);
		btnBrowse.setEnabled(enabled);
	}
}
