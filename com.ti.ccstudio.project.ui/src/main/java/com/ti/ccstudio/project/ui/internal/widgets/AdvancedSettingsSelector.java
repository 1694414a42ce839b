/*
 * Builds and drives the advanced group of a project settings page, with combos for output type,
 * output format, endianness, linker command file and runtime support library. Starting values come
 * from a creation command or saved dialog settings (init with a command), or from an existing
 * configuration (init with a configuration). createControls builds the widgets, and
 * initializeControls fills them through handleChange with a private initialize property. After
 * that, each notified property change or change of project attributes makes handleChange
 * repopulate only the combos that depend on it. Results leave through persistPageSettings,
 * captureUserInput and the getters, and getErrorMessage checks the output format against the tool
 * version.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectCreationAttributesProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectModificationAttributesProvider;
import com.ti.ccstudio.project.ui.internal.wizards.project.ProjectSettingsPageViewer;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.IProjectAttributesProvider;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;
import com.ti.common.ui.util.CommonUIUtil.XCombo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Widgets for specifying the advanced project settings. This usually follows
 * the project's core settings.
 */
public class AdvancedSettingsSelector
        extends AbstractModificationSettingsSelector
        implements ICreationSettingsSelector
{

    // *************************************************************************
    // Constants
    // *************************************************************************

    public static final String SEF__SET_LINKER_COMMAND_FILE = "SET_LINKER_COMMAND_FILE";

    /**
     * Property names sent to viewer.notifyChange by the listeners; they come back into
     * handleChange, and each update method compares against them to decide whether to repopulate
     * its combo.
     */
    private static final String PROP__OUTPUT_TYPE = "OUTPUT_TYPE";
    private static final String PROP__DEVICE_ENDIANNESS = "DEVICE_ENDIANNESS";
    private static final String PROP__OUTPUT_FORMAT = "OUTPUT_FORMAT";
    private static final String PROP__LINKER_COMMAND_FILE = "LINKER_COMMAND_FILE";
    private static final String PROP__RUNTIME_SUPPORT_LIB = "RUNTIME_SUPPORT_LIB";
    /**
     * Pseudo-property used only by initializeControls; it makes handleChange run before
     * isInitialized is set and is the only trigger for the output type and endianness combos.
     */
    private static final String PROP__INITIALIZE_ME = "INIT_AdvancedSettingsSelector";

    /**
     * Keys in the dialog settings; persistPageSettings writes them and init(cmd, pageSettings)
     * reads them back when no matching creation command is given.
     */
    private static final String STG__OUTPUT_TYPE = "CCS.OUTPUT_TYPE";
    private static final String STG__DEVICE_ENDIANNESS = "CCS.DEVICE_ENDIANNESS";
    private static final String STG__OUTPUT_FORMAT = "CCS.OUTPUT_FORMAT";
    private static final String STG__LINKER_COMMAND_FILE = "CCS.LINKER_COMMAND_FILE";
    private static final String STG__RUNTIME_SUPPORT_LIB = "CCS.RUNTIME_SUPPORT_LIB";

    /**
     * Keys for data attached to combos: LIB_DIR holds the directory the browse dialogs open in,
     * and DEFAULT_VALUE__TOOLCHAIN holds the tool chain the stored default was computed for, so a
     * later repopulation can tell whether the user's entry should be kept.
     */
    private static final String DATA__LIB_DIR = "LIB_DIR";
    private static final String DATA__DEFAULT_VALUE__TOOLCHAIN = "DEFAULT_VALUE__TOOLCHAIN";

    /**
     * Static, so they are shared by every instance; the format and endianness listeners write the
     * display text, the update methods restore it only while a configuration is displayed, and
     * both init overloads clear them.
     */
    private static String lastEndianness, lastOutputFormat;

    // *************************************************************************
    // Instance variables
    // *************************************************************************

    private final Device device;
    /**
     * Chosen in the constructor from the runtime type of the viewer and null for any other viewer;
     * handleChange and the update methods call it without a null check, so controls may only be
     * initialized with one of the two handled viewer types.
     */
    private final IProjectAttributesProvider contextProvider;
    /**
     * Optional; if set before createControls, its controls are created first, at the top of this
     * group.
     */
    private CoreSettingsSelector coreSettingsSelector;

    /**
     * Seed values for the selections made by the update methods; cleared by the forget methods, or
     * by the format and endianness listeners once the user changes those combos after
     * initialization.
     */
    private OutputTypeReference initialOutputType;
    private Endianness initialEndianness;
    private OutputFormat initialOutputFormat;
    private IPath initialLinkerCommandFile;
    private IPath initialRuntimeSupportLibrary;

    /**
     * The group uses three columns per row: label, input control, and either a browse button or an
     * empty placeholder label.
     */
    private Group clientArea;
    private XCombo cboOutputType, cboDeviceEndianness, cboOutputFormat;
    private Label lblLinkerCommandFile;
    private XCombo cboLinkerCommandFile;
    private Button btnBrowseLinkerCommandFile;
    private Label lblRuntimeSupportLibrary;
    private XCombo cboRuntimeSupportLibrary;
    private Button btnBrowseRuntimeSupportLibrary;
    /**
     * Set from the bit with value 4 in the command's wizardFlags; when true, createControls
     * disables the output type combo.
     */
    private boolean flag_disallowTypeEdit;
    /**
     * Project attributes last seen from contextProvider; handleChange compares them with equals to
     * detect a context change, and the browse buttons and getErrorMessage read the tool version
     * from them.
     */
    private ProjectAttributes context;

    // *************************************************************************
    // Constructor(s)
    // *************************************************************************

    public AdvancedSettingsSelector(
            BasePropertiesPageViewer viewer,
            Device device)
    {
        // The provider type follows the viewer: a configuration properties viewer gets a
        // modification provider, a project settings viewer gets a creation provider bound to the
        // device.
        super(viewer);
        this.device = device;
        if (viewer instanceof ConfigurationPropertiesPageViewer) {
            this.contextProvider = new ProjectModificationAttributesProvider(
                    (ConfigurationPropertiesPageViewer) viewer);
        }
        else if (viewer instanceof ProjectSettingsPageViewer) {
            this.contextProvider = new ProjectCreationAttributesProvider(
                    (ProjectSettingsPageViewer) viewer,
                    device);
        }
        else {
            this.contextProvider = null;
        }
    }

    // *************************************************************************
    // SettingsSelector
    // *************************************************************************

    @Override
    public Object init(
            CCSProjectCreationCommand cmd,
            IDialogSettings pageSettings)
    {
        // The command's values are used only when it targets this same Device instance (reference
        // comparison); otherwise the values saved by persistPageSettings for this page are used.
        if (cmd != null && cmd.device == device) {
            this.initialOutputType = cmd.outputType;
            this.initialEndianness = cmd.endianness;
            this.initialOutputFormat = cmd.outputFormat;
            this.initialLinkerCommandFile = CTIProjectCoreUtils
                    .asPath(cmd.getLinkerCommandFile());
            this.initialRuntimeSupportLibrary = CTIProjectCoreUtils
                    .asPath(cmd.getRuntimeSupportLibrary());
            // Only this branch can set the flag; the settings branch leaves it at its previous
            // value.
            this.flag_disallowTypeEdit = ((cmd.wizardFlags & 4) != 0);
        }
        else {
            this.initialOutputType = OutputTypeReference
                    .fromString(pageSettings.get(STG__OUTPUT_TYPE));
            this.initialEndianness = Endianness
                    .fromString(pageSettings.get(STG__DEVICE_ENDIANNESS));
            this.initialOutputFormat = OutputFormat
                    .fromString(pageSettings.get(STG__OUTPUT_FORMAT));
            // toPath turns both a missing key and the literal "null" written by
            // persistPageSettings into null, so an unmodified path is not restored as a real file.
            this.initialLinkerCommandFile = toPath(pageSettings
                    .get(STG__LINKER_COMMAND_FILE));
            this.initialRuntimeSupportLibrary = toPath(pageSettings
                    .get(STG__RUNTIME_SUPPORT_LIB));
        }
        // Clearing the shared static choices keeps a new dialog from restoring selections made in
        // an earlier one.
        lastEndianness = null;
        lastOutputFormat = null;
        return null; // no context
    }

    @Override
    public Object init(IConfiguration configuration)
    {
        super.init(configuration);
        // Reads the values currently stored in the configuration so the modification dialog starts
        // from them; the static last choices are then cleared as in the other init.
        this.initialOutputType = CTIProjectCoreUtils.getOutputType(configuration);
        this.initialEndianness = CTIProjectCoreUtils.getEndianness(configuration);
        this.initialOutputFormat = CTIProjectCoreUtils.getOutputFormat(configuration);
        this.initialLinkerCommandFile = ProjectCoreUtils.getLinkerCommandFile(configuration);
        this.initialRuntimeSupportLibrary = ProjectCoreUtils.getRuntimeSupportLibrary(configuration);

        lastEndianness = null;
        lastOutputFormat = null;
        return null;
    }

    @Override
    public Object initWithDefaults(IConfiguration configuration)
    {
        // Only the output type is refreshed here; the other initial values keep whatever they held
        // before.
        super.initWithDefaults(configuration);
        this.initialOutputType = CTIProjectCoreUtils.getOutputType(configuration);
        return null; // no context
    }

    /**
     * Must be called before createControls for the core controls to be placed in this group.
     */
    public void setCoreSettingsSelector(CoreSettingsSelector coreSettingsSelector)
    {
        this.coreSettingsSelector = coreSettingsSelector;
    }

    /**
     * Drops the values that depend on the device, so the next repopulation falls back to the
     * remembered or default choice; the runtime library seed and output type are kept.
     */
    @Override
    public void forgetInitialValues_deviceSpecific()
    {
        this.initialEndianness = null;
        this.initialOutputFormat = null;
        this.initialLinkerCommandFile = null;
    }

    /**
     * Drops the values that depend on the tool chain; endianness and output type keep their seeds.
     */
    @Override
    public void forgetInitialValues_toolChainSpecific()
    {
        this.initialOutputFormat = null;
        this.initialLinkerCommandFile = null;
        this.initialRuntimeSupportLibrary = null;
    }

    /**
     * Widgets must be created in row order because the three-column GridLayout fills cells left to
     * right; each row without a browse button gets an empty label so the next label starts a new
     * row.
     */
    @Override
    public void createControls(Composite parent)
    {
        // Client area
        this.clientArea = new Group(parent, SWT.NONE);
        this.clientArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        this.clientArea.setLayout(new GridLayout(3, false));
        // The group title is shown only when an existing configuration is displayed, that is, in
        // the modification dialog.
        if (displayedConfiguration != null) {
            clientArea.setText(ProjectUIMessages.configurationPropertiesPageContribution_advanced);
        }

        // Core Settings
        if (coreSettingsSelector != null) {
            coreSettingsSelector.createControls(clientArea);
        }

        // Output Type
        Label lbl;

        lbl = new Label(clientArea, SWT.NONE);
        lbl.setText(CommonProjectUIMessages.configurationPropertiesPage_outputType);
        this.cboOutputType = CommonUIUtil.createCombo(clientArea, SWT.BORDER
                | SWT.READ_ONLY, true);
        this.cboOutputType.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Output type changes only notify; handleChange then repopulates the linker command file
        // and runtime library combos, whose trigger lists include this property.
        this.cboOutputType.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (isIgnoreEvents(cboOutputType)) {
                    return;
                }
                viewer.notifyChange(PROP__OUTPUT_TYPE);
            }
        });
        // The output type of an existing configuration cannot be changed here.
        if (displayedConfiguration != null) {
            this.cboOutputType.getControl().setEnabled(false);
        }

        new Label(clientArea, SWT.NONE); // placeholder

        // Output Format
        Label lblOutputFormat = new Label(clientArea, SWT.NONE);
        lblOutputFormat
                .setText(ProjectUIMessages.configurationPropertiesPageContribution_outputFormat);
        this.cboOutputFormat = CommonUIUtil.createCombo(clientArea, SWT.BORDER
                | SWT.READ_ONLY, true);
        this.cboOutputFormat.getControl().setLayoutData(
                new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The listener keeps the last format it saw in its own field, so modify events that leave
        // the mapped value unchanged are ignored.
        this.cboOutputFormat.addModifyListener(new ModifyListener()
        {
            private OutputFormat outputFormat;

            public void modifyText(ModifyEvent e)
            {
                if (isIgnoreEvents(cboOutputFormat)) {
                    return;
                }

                OutputFormat newOutputFormat = getSelectedOutputFormat();
                if (newOutputFormat != outputFormat) {
                    // The first real change after initialization discards initialOutputFormat, so
                    // a later repopulation (for example after a tool version change) restores
                    // lastOutputFormat or the default instead of the original value. The very
                    // first value seen only seeds the field.
                    if (this.outputFormat != null && isInitialized) {
                        initialOutputFormat = null;
                    }
                    this.outputFormat = newOutputFormat;
                    viewer.notifyChange(PROP__OUTPUT_FORMAT);
                    setIsDirty();
                    // The display text is stored rather than the enum because the update method
                    // restores it with setText.
                    lastOutputFormat = cboOutputFormat.getText();
                }
            }
        });

        new Label(clientArea, SWT.NONE); // placeholder

        // Endianness
        Label lblEndianness = new Label(clientArea, SWT.NONE);
        lblEndianness
                .setText(ProjectUIMessages.configurationPropertiesPageContribution_endianness);
        this.cboDeviceEndianness = CommonUIUtil.createCombo(clientArea, SWT.BORDER
                | SWT.READ_ONLY, true);
        this.cboDeviceEndianness.getControl().setLayoutData(
                CommonUIUtil.createGridData(cboDeviceEndianness.getControl(), true, false));
        // Same pattern as the output format listener: ignore programmatic updates, act only when
        // the mapped enum changes, and drop the initial value on the first change after
        // initialization.
        this.cboDeviceEndianness.addModifyListener(new ModifyListener()
        {
            private Endianness endianness;

            public void modifyText(ModifyEvent e)
            {
                if (isIgnoreEvents(cboDeviceEndianness)) {
                    return;
                }

                Endianness newEndianness = getSelectedEndianness();
                if (newEndianness != endianness) {
                    if (this.endianness != null && isInitialized) {
                        initialEndianness = null;
                    }
                    this.endianness = newEndianness;
                    viewer.notifyChange(PROP__DEVICE_ENDIANNESS);
                    setIsDirty();
                    lastEndianness = cboDeviceEndianness.getText();
                }
            }
        });

        new Label(clientArea, SWT.NONE); // placeholder

        // Linker command file
        if (!viewer.isBasicMode()) {
            this.lblLinkerCommandFile = new Label(clientArea, SWT.NONE);
            this.lblLinkerCommandFile
                    .setText(ProjectUIMessages.configurationPropertiesPageContribution_cmd);
            // Not read-only, so the user can type any path as well as pick a listed file name.
            this.cboLinkerCommandFile = CommonUIUtil.createCombo(clientArea, SWT.BORDER);
            this.cboLinkerCommandFile.getControl().setLayoutData(
                    CommonUIUtil.createGridData(cboLinkerCommandFile.getControl(), true, false));
            this.cboLinkerCommandFile.addModifyListener(new ModifyListener()
            {
                private String text;

                public void modifyText(ModifyEvent e)
                {
                    if (isIgnoreEvents(cboLinkerCommandFile)) {
                        return;
                    }

                    // The stored text starts null, so the first event not ignored always notifies;
                    // later events notify only when the text really differs.
                    if (!cboLinkerCommandFile.getText().equals(this.text)) {
                        this.text = cboLinkerCommandFile.getText();
                        viewer.notifyChange(PROP__LINKER_COMMAND_FILE);
                        setIsDirty();
                    }
                }
            });

            this.btnBrowseLinkerCommandFile = new Button(clientArea, SWT.NONE);
            btnBrowseLinkerCommandFile.setText(CommonUIMessages.btnBrowse_label);
            btnBrowseLinkerCommandFile.setLayoutData(new GridData(
                    CommonUIUtil.computeWidthHint(btnBrowseLinkerCommandFile), SWT.DEFAULT));
            btnBrowseLinkerCommandFile.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Browsing resolves the tool from the context's tool version, mapped to a
                    // version supported for the device; with no tool found the click does nothing.
                    Version codegenVersion = context.toolVersion;
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE
                            .findSupportedCodegenToolVersion(device, codegenVersion);
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE
                            .getCodegenTool(device.getISAFamily(), codegenVersion);
                    if (tool == null) {
                        return;
                    }

                    // Builds one combined pattern from all default extensions; with extensions a
                    // and b it becomes "*.a;*.b;", offered next to "*.*".
                    StringBuilder extensionsFilter = new StringBuilder();
                    for (String ext : tool.getDefinition().getType()
                            .getDefaultLinkerCommandFileExtensions()) {
                        extensionsFilter.append("*." + ext + ';');
                    }

                    FileDialog dlg = new FileDialog(clientArea.getShell());
                    dlg.setText(ProjectUIMessages.configurationPropertiesPageContribution_dlgTitle_selectCmd);
                    dlg.setFilterExtensions(new String[] {
                                    extensionsFilter.toString(),
                                    "*.*"
                            });
                    // The dialog opens in the directory the last repopulation stored on the combo,
                    // if that directory existed.
                    File libDir = (File) cboLinkerCommandFile.getData(DATA__LIB_DIR);
                    if (libDir != null) {
                        dlg.setFilterPath(libDir.getAbsolutePath());
                    }
                    // open returns null on cancel; a chosen path is set as text, which fires the
                    // modify listener and so the change notification.
                    String linkerCmdFile = dlg.open();
                    if (linkerCmdFile != null) {
                        cboLinkerCommandFile.setText(linkerCmdFile);
                    }
                }

            });
        }
        // Runtime library row, built only outside basic mode like the linker command file row.
        if (!viewer.isBasicMode()) {
            // Runtime support library
            this.lblRuntimeSupportLibrary = new Label(clientArea, SWT.NONE);
            this.lblRuntimeSupportLibrary
                    .setText(ProjectUIMessages.configurationPropertiesPageContribution_rts);
            this.cboRuntimeSupportLibrary = CommonUIUtil.createCombo(clientArea, SWT.BORDER);
            this.cboRuntimeSupportLibrary.getControl()
                    .setLayoutData(
                            CommonUIUtil.createGridData(cboRuntimeSupportLibrary.getControl(),
                                    true, false));

            this.cboRuntimeSupportLibrary.addModifyListener(new ModifyListener()
            {
                private String text;

                public void modifyText(ModifyEvent e)
                {
                    if (isIgnoreEvents(cboRuntimeSupportLibrary)) {
                        return;
                    }

                    if (!cboRuntimeSupportLibrary.getText().equals(this.text)) {
                        this.text = cboRuntimeSupportLibrary.getText();
                        viewer.notifyChange(PROP__RUNTIME_SUPPORT_LIB);
                        setIsDirty();
                    }
                }
            });

            this.btnBrowseRuntimeSupportLibrary = new Button(clientArea, SWT.NONE);
            btnBrowseRuntimeSupportLibrary.setText(CommonUIMessages.btnBrowse_label);
            btnBrowseRuntimeSupportLibrary.setLayoutData(new GridData(
                    CommonUIUtil.computeWidthHint(btnBrowseRuntimeSupportLibrary), SWT.DEFAULT));
            btnBrowseRuntimeSupportLibrary.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    Version codegenVersion = context.toolVersion;
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE
                            .findSupportedCodegenToolVersion(device, codegenVersion);
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE
                            .getCodegenTool(device.getISAFamily(), codegenVersion);
                    if (tool == null) {
                        return;
                    }

                    FileDialog dlg = new FileDialog(clientArea.getShell());
                    dlg.setText(ProjectUIMessages.configurationPropertiesPageContribution_dlgTitle_selectRts);
                    // Libraries have a single default static library extension, so the filter has
                    // one pattern plus "*.*".
                    dlg.setFilterExtensions(new String[] {
                                    "*."
                                            + tool.getDefinition().getType()
                                                    .getDefaultStaticLibraryExtension(),
                                    "*.*"
                            });
                    File libDir = (File) cboRuntimeSupportLibrary.getData(DATA__LIB_DIR);
                    if (libDir != null) {
                        dlg.setFilterPath(libDir.getAbsolutePath());
                    }
                    String runtimeSupportLibrary = dlg.open();
                    if (runtimeSupportLibrary != null) {
                        cboRuntimeSupportLibrary.setText(runtimeSupportLibrary);
                    }
                }

            });
        }

        // Applied last, after the combo exists, for creation commands that carry the flag.
        if (flag_disallowTypeEdit) {
            cboOutputType.getControl().setEnabled(false);
        }
    }

    @Override
    public void persistPageSettings(IDialogSettings pageSettings)
    {
        // Output type is always saved; this needs a selection that maps to a reference, which the
        // initial population guarantees by selecting an item.
        pageSettings.put(STG__OUTPUT_TYPE, getSelectedOutputType().getReference().toString());

        // Endianness and format are saved only when the user changed them; otherwise null is
        // stored, so the next dialog falls back to device defaults.
        String endiannessSetting = null;
        Endianness endianness = getSelectedEndianness();
        if (isUserModified(cboDeviceEndianness) && endianness != null) {
            endiannessSetting = endianness.toString();
        }
        pageSettings.put(STG__DEVICE_ENDIANNESS, endiannessSetting);

        String outputFormatSetting = null;
        OutputFormat outputFormat = getSelectedOutputFormat();
        if (isUserModified(cboOutputFormat) && outputFormat != null) {
            outputFormatSetting = outputFormat.toString();
        }
        pageSettings.put(STG__OUTPUT_FORMAT, outputFormatSetting);

        // Paths use the literal "null" when not user-modified (or in basic mode, where the combos
        // are null and are not touched); toPath maps it back to null.
        String linkerCommandFileSetting = "null";
        if (!viewer.isBasicMode() && isUserModified(cboLinkerCommandFile)) {
            linkerCommandFileSetting = cboLinkerCommandFile.getText();
        }
        pageSettings.put(STG__LINKER_COMMAND_FILE, linkerCommandFileSetting);

        String runtimeSupportLibrarySetting = "null";
        if (!viewer.isBasicMode() && isUserModified(cboRuntimeSupportLibrary)) {
            runtimeSupportLibrarySetting = cboRuntimeSupportLibrary.getText();
        }
        pageSettings.put(STG__RUNTIME_SUPPORT_LIB, runtimeSupportLibrarySetting);
    }

    /**
     * handleChange must run before the super call: the initialize property passes the
     * isInitialized check, and setting the flag first would let listener logic that tests
     * isInitialized discard initial values during population.
     */
    @Override
    public void initializeControls()
    {
        // Initialize the pulldowns
        handleChange(PROP__INITIALIZE_ME);

        // This will set the isInitialized flag
        super.initializeControls();
    }

    @Override
    public void handleChange(String property)
    {
        // Before initialization, only the initialize pseudo-property gets through; any other
        // notification is dropped.
        boolean isRelevant = isInitialized || property.equals(PROP__INITIALIZE_ME);
        if (!isRelevant) {
            return;
        }

        // See if the context for this client area has changed
        boolean contextChanged = false;
        // A null context leaves the previous one in place and does not count as a change.
        ProjectAttributes context = contextProvider.getProjectAttributes();
        if (context != null && !context.equals(this.context))
        {
            this.context = context;
            contextChanged = true;
        }

        // Output type and endianness are populated first because the path updaters read the
        // selected output type; each updater checks the property and context change itself.
        updateOutputType(property);
        updateDeviceEndianness(property);
        updateOutputFormat(property, contextChanged);
        updateLinkerCommandFile(property, contextChanged);
        updateRuntimeSupportLibrary(property, contextChanged);

        // After all logic has executed, the super method is called to check for
        // dirty settings.
        super.handleChange(property);
    }

    /**
     * Lets other parts of the page set the linker command file; it is ignored while the combo is
     * disabled (for example for static libraries). setText fires the modify listener, so the
     * change is notified like a user edit. It requires the non-basic controls to exist.
     */
    @Override
    public void handleSideEffect(String sideEffect, Object... args)
    {
        if (SEF__SET_LINKER_COMMAND_FILE.equals(sideEffect))
        {
            if (cboLinkerCommandFile.getControl().isEnabled())
            {
                cboLinkerCommandFile.setText((String)args[0]);
            }
        }
    }

    // =========================================================================
    // Controls population

    private void updateOutputType(String property)
    {
        // The output type list is fixed, so it is built only during initialization.
        if (!property.equals(PROP__INITIALIZE_ME))
        {
            return;
        }

        startUpdate(cboOutputType);
        try
        {
            this.cboOutputType.removeAll();

            // Populate the pulldown. If a configuration is being modified, just
            // add the existing output type -- don't allow the user to change it
            // via the modification dialog. If a project is being created, do
            // not include the configured output type, since this pulldown also
            // includes "other", which the user can choose to configure more
            // output types.
            if (displayedConfiguration == null) {
                // In creation mode every output type except DEFAULT and template-driven ones is
                // listed, followed by an "other" entry that maps to a DEFAULT reference.
                for (OutputType outputType : OutputType.values()) {
                    if (outputType == OutputType.DEFAULT
                            || outputType.isTemplateDriven()) {
                        continue;
                    }
                    String displayString = outputType.getName();
                    this.cboOutputType.add(displayString);
                    this.cboOutputType.setData(displayString, outputType.createReference());
                }
                this.cboOutputType.add(CommonUIMessages.label_other);
                this.cboOutputType.setData(
                        CommonUIMessages.label_other,
                        OutputType.DEFAULT.createReference());
            }
            else {
                // In modification mode the list holds only the configuration's own output type, so
                // initialOutputType must be set by init(configuration).
                String displayString = this.initialOutputType.getName();
                this.cboOutputType.add(displayString);
                this.cboOutputType.setData(displayString, this.initialOutputType);
            }

            // Select the initial output type
            if (this.initialOutputType != null) {
                // When the initial name matches no item, the combo text is empty and the first
                // item is selected instead.
                this.cboOutputType.setText(this.initialOutputType.getReference().getName());
                if (this.cboOutputType.getText().length() == 0) {
                    this.cboOutputType.select(0);
                }
            }
            else {
                // Default to the first item
                this.cboOutputType.select(0);
            }

            // Size the visible list to the number of items
            this.cboOutputType.setVisibleItemCount(
                    CommonUIUtil.computeListHeight(
                            cboOutputType.getItemCount()));
        }
        finally
        {
            // endUpdate in finally ends the update bracket even if population throws.
            endUpdate(cboOutputType);
        }
    }

    private void updateDeviceEndianness(String property)
    {
        // Endianness depends only on the device, so it is built only during initialization.
        if (!property.equals(PROP__INITIALIZE_ME))
        {
            return;
        }

        startUpdate(cboDeviceEndianness);
        try
        {
            // Text is cleared as well as items so an old value cannot survive when nothing is
            // selected.
            this.cboDeviceEndianness.removeAll();
            this.cboDeviceEndianness.setText("");

            // Without a device the combo stays empty and its enabled state is not changed.
            if (device != null)
            {
                // Each display string is mapped to its enum with setData, which is how
                // getSelectedEndianness turns text back into a value.
                Set<Endianness> endiannessTypes = device.getISA()
                        .getSupportedEndiannessTypes();
                if (!endiannessTypes.isEmpty())
                {
                    // Add supported endianness types
                    for (Endianness endianness : endiannessTypes)
                    {
                        String displayString = endianness.toString();
                        this.cboDeviceEndianness.add(displayString);
                        this.cboDeviceEndianness.setData(displayString, endianness);
                    }
                    Endianness defaultValue = device.getDefaultEndianness();
                    this.cboDeviceEndianness.setData(DATA__DEFAULT_VALUE, defaultValue);

                    // Select the endianness
                    boolean hasSelectionBeenMade = false;
                    // Selection order: initial value, then the shared last choice (modification
                    // mode only), then the device default, then the first item. A value not in the
                    // list leaves empty text, so the next step is tried.
                    if (this.initialEndianness != null)
                    {
                        this.cboDeviceEndianness.setText(this.initialEndianness.toString());
                        hasSelectionBeenMade = this.cboDeviceEndianness.getText().length() != 0;
                    }
                    if (!hasSelectionBeenMade
                            && this.displayedConfiguration != null
                            && lastEndianness != null) {
                        this.cboDeviceEndianness.setText(lastEndianness);
                        hasSelectionBeenMade = this.cboDeviceEndianness.getText().length() != 0;
                    }
                    // Fall back to the device default
                    if (!hasSelectionBeenMade)
                    {
                        if (defaultValue != null)
                        {
                            this.cboDeviceEndianness.setText(defaultValue.toString());
                        }
                        else
                        {
                            this.cboDeviceEndianness.select(0);
                        }
                    }
                }
                else
                {
                    // Use the default endianness
                    Endianness defaultValue = device.getDefaultEndianness();
                    // When the ISA lists no types, the device default is the only entry, or the
                    // combo stays empty; the combo is enabled only when it has more than one item.
                    this.cboDeviceEndianness.setData(DATA__DEFAULT_VALUE, defaultValue);
                    if (defaultValue != null)
                    {
                        String displayString = defaultValue.toString();
                        this.cboDeviceEndianness.add(displayString);
                        this.cboDeviceEndianness.setData(displayString, defaultValue);
                        this.cboDeviceEndianness.setText(defaultValue.toString());
                    }
                }
                // Enable/disable the control based on if a choice is necessary
                this.cboDeviceEndianness.getControl().setEnabled(
                        this.cboDeviceEndianness.getItemCount() > 1);
            }
        }
        finally
        {
            endUpdate(cboDeviceEndianness);
        }
    }

    /**
     * Repopulates only on initialization or a context change, since the offered formats depend on
     * the tool version.
     */
    private void updateOutputFormat(String property, boolean contextChanged)
    {
        if (!property.equals(PROP__INITIALIZE_ME) && !contextChanged)
        {
            return;
        }
        // A format change that comes with a context change must not rebuild the combo the user
        // just used, or the choice would be reset.
        if (property.equals(PROP__OUTPUT_FORMAT))
        {
            return;
        }

        // Marks a fallback to the default so that choice is not recorded as the user's last
        // format.
        boolean isSelectionTransient = false;
        startUpdate(cboOutputFormat);
        try
        {
            this.cboOutputFormat.removeAll();
            this.cboOutputFormat.setText("");

            // Reads the provider directly; handleChange has already stored the same context when
            // it changed.
            ProjectAttributes context = contextProvider.getProjectAttributes();
            Version codegenVersion = context != null ? context.toolVersion : null;
            // Without both a device and a tool version the combo stays empty.
            if (device != null && codegenVersion != null)
            {
                // Add supported formats
                String coffDisplayString = ProjectUIMessages.configurationPropertiesPageContribution_outputFormat_coff;
                String elfDisplayString = ProjectUIMessages.configurationPropertiesPageContribution_outputFormat_elf;

                // COFF is offered only for ToolChain.TI; ELF is offered whenever
                // supportsOutputFormat accepts it for the ISA family and version.
                if (codegenVersion.toolChain == ToolChain.TI)
                {
                    this.cboOutputFormat.add(coffDisplayString);
                    this.cboOutputFormat.setData(coffDisplayString, OutputFormat.COFF);
                }
                if (ProjectCoreUtils.supportsOutputFormat(
                        device.getISAFamily(),
                        codegenVersion,
                        OutputFormat.ELF))
                {
                    this.cboOutputFormat.add(elfDisplayString);
                    this.cboOutputFormat.setData(elfDisplayString, OutputFormat.ELF);
                }

                // Select the output format
                OutputFormat defaultValue = device.getDefaultOutputFormat();
                // A device default of COFF becomes ELF when the tool version lacks COFF; for
                // example, a COFF-default device with an ELF-only version defaults to ELF.
                if (defaultValue == OutputFormat.COFF
                        && !ProjectCoreUtils.supportsOutputFormat(
                                device.getISAFamily(),
                                codegenVersion,
                                OutputFormat.COFF))
                {
                    defaultValue = OutputFormat.ELF;
                }
                this.cboOutputFormat.setData(DATA__DEFAULT_VALUE, defaultValue);

                boolean hasSelectionBeenMade = false;
                // An initial format missing from the list (for example COFF for a non-TI tool
                // chain) leaves empty text, so the next fallback runs.
                if (this.initialOutputFormat != null)
                {
                    if (this.initialOutputFormat == OutputFormat.COFF)
                    {
                        this.cboOutputFormat.setText(coffDisplayString);
                    }
                    else if (this.initialOutputFormat == OutputFormat.ELF)
                    {
                        this.cboOutputFormat.setText(elfDisplayString);
                    }
                    hasSelectionBeenMade = this.cboOutputFormat.getText().length() != 0;
                }
                // The shared last choice is used only while a configuration is displayed.
                if (!hasSelectionBeenMade &&
                        this.displayedConfiguration != null &&
                        lastOutputFormat != null) {
                    this.cboOutputFormat.setText(lastOutputFormat);
                    hasSelectionBeenMade = this.cboOutputFormat.getText().length() != 0;
                }

                // Fall back to the default; this selection is not remembered
                // as the last user choice.
                if (!hasSelectionBeenMade)
                {
                    // The default is tried even if it is not listed; an unlisted default gives
                    // empty text and the first item is selected below.
                    if (defaultValue == OutputFormat.COFF)
                    {
                        this.cboOutputFormat.setText(coffDisplayString);
                    }
                    else if (defaultValue == OutputFormat.ELF)
                    {
                        this.cboOutputFormat.setText(elfDisplayString);
                    }
                    hasSelectionBeenMade = this.cboOutputFormat.getText().length() != 0;
                    isSelectionTransient = true;
                }

                // Reached when neither the initial, last nor default format matched a listed item.
                if (!hasSelectionBeenMade)
                {
                    this.cboOutputFormat.select(0);
                }

                // Enable/disable the control based on if a choice is necessary
                this.cboOutputFormat.getControl().setEnabled(
                        this.cboOutputFormat.getItemCount() > 1);
            }
        }
        finally
        {
            // endUpdate can let the format listener record the selected text as the last choice,
            // so the previous value is restored when the selection was only the automatic default.
            String previousLastOutputFormat = lastOutputFormat;
            endUpdate(cboOutputFormat);
            if (isSelectionTransient) {
                lastOutputFormat = previousLastOutputFormat;
            }
        }
    }

    /**
     * Repopulates on initialization, on output type, endianness or format changes, or on a context
     * change.
     */
    private void updateLinkerCommandFile(String property, boolean contextChanged)
    {
        if (viewer.isBasicMode()) {
            return;
        }
        if (!property.equals(PROP__INITIALIZE_ME) &&
                !property.equals(PROP__OUTPUT_TYPE) &&
                !property.equals(PROP__DEVICE_ENDIANNESS) &&
                !property.equals(PROP__OUTPUT_FORMAT) &&
                !contextChanged)
        {
            return;
        }
        // When the user's own edit arrives with a context change, the list is not rebuilt, so the
        // typed text is kept.
        if (property.equals(PROP__LINKER_COMMAND_FILE)) {
            return;
        }

        // Static library outputs do not link, so the controls are disabled; the selection block
        // below is then skipped and the text stays empty.
        if (getSelectedOutputType().isSubTypeOf(OutputType.STATIC_LIBRARY)) {
            disableLinkerCommandFileControls();
        }
        else {
            enableLinkerCommandFileControls();
        }

        startUpdate(cboLinkerCommandFile);
        try
        {
            ProjectAttributes context = contextProvider.getProjectAttributes();
            Version codegenVersion = context != null ? context.toolVersion : null;

            // If we are modifying linker command file and user enters his own cmd file, the
            // pulldown tool set should includes user cmd file
            String currentValue = null;
            // In modification mode, a user entry whose file name differs from the previous
            // default's file name is kept, but only while the tool chain matches the one the
            // default was computed for. For example, default a.cmd with user text x/b.cmd keeps
            // x/b.cmd.
            if (this.displayedConfiguration != null)
            {
                IPath oldDefaultValue = (IPath) cboLinkerCommandFile.getData(DATA__DEFAULT_VALUE);
                ICommonTypes.ToolChain oldDefaultValueToolchain =
                        (ICommonTypes.ToolChain) cboLinkerCommandFile
                                .getData(DATA__DEFAULT_VALUE__TOOLCHAIN);
                if (oldDefaultValue != null &&
                        !oldDefaultValue.lastSegment().equals(
                                getSelectedLinkerCommandFile().lastSegment())
                        && codegenVersion != null
                        && oldDefaultValueToolchain == codegenVersion.toolChain)
                {
                    // Hold onto the user's value for later use
                    currentValue = cboLinkerCommandFile.getText();
                }
            }

            // Clear the contents
            cboLinkerCommandFile.removeAll();
            // Items and text are cleared together so stale entries from a previous tool version
            // disappear.
            cboLinkerCommandFile.setText("");

            if (device != null)
            {
                // Without context or tool version the combo stays empty and the browse button is
                // not updated.
                if (context != null && codegenVersion != null)
                {
                    // The version is narrowed to one supported for the device; the browse button
                    // is enabled only when one is found.
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE
                            .findSupportedCodegenToolVersion(device, codegenVersion);
                    btnBrowseLinkerCommandFile.setEnabled(codegenVersion != null);
                    boolean supportsAutoCmd = false;
                    IPath defaultValue = null;
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                            device.getISAFamily(),
                            codegenVersion);
                    if (tool != null)
                    {
                        // Stored for the browse dialog; null when the location is not a directory.
                        File libDir = getLinkerCommandFileDirectory(context, device, tool);
                        cboLinkerCommandFile.setData(DATA__LIB_DIR, libDir);

                        // Select the default linker command file, but only if it
                        // actually exists in the linker command file directory
                        defaultValue = device.getDefaultLinkerCommandFile(context);
                        // The device's default is kept only if it exists as a file in the linker
                        // command file directory; otherwise there is no default.
                        if (defaultValue != null) {
                            File devCmdFile = new File(
                                    getLinkerCommandFileDirectory(context, device, tool),
                                    defaultValue.toString());
                            if (!devCmdFile.isFile())
                            {
                                defaultValue = null;
                            }
                        }
                        // The default and its tool chain are saved for the next repopulation's
                        // comparison and for getSelectedLinkerCommandFile when "automatic" is
                        // selected.
                        cboLinkerCommandFile.setData(DATA__DEFAULT_VALUE, defaultValue);
                        cboLinkerCommandFile.setData(
                                DATA__DEFAULT_VALUE__TOOLCHAIN,
                                codegenVersion.toolChain);
                        // "Automatic" is offered only when creating a project and a default file
                        // exists.
                        if (defaultValue != null && displayedConfiguration == null)
                        {
                            this.cboLinkerCommandFile.add(ProjectUIMessages.entry_automatic);
                            supportsAutoCmd = true;
                        }
                        // "None" is always offered, followed by the matching file names found in
                        // the directory.
                        cboLinkerCommandFile.add(ProjectUIMessages.entry_none);

                        // Get the list of possible linker command files
                        String[] cmds = getAvailableLinkerCommandFileNames(
                                context,
                                device,
                                tool);
                        // A null array (missing directory or failed listing) adds no entries.
                        for (int i = 0; cmds != null && i < cmds.length; i++)
                        {
                            cboLinkerCommandFile.add(cmds[i]);
                        }
                    }

                    // Select the linker command file
                    if (cboLinkerCommandFile.getControl().isEnabled())
                    {
                        // Selection order: initial path, then the kept user value, then
                        // "automatic", then the default path or empty text.
                        if (this.initialLinkerCommandFile != null)
                        {
                            // In modification mode the stored path is resolved in the project and
                            // shown project-relative; if it cannot be resolved, the text stays
                            // empty.
                            if (this.displayedConfiguration != null)
                            {
                                IFile resolvedFile = resolveLinkerCommandFile(
                                        initialLinkerCommandFile,
                                        this.displayedConfiguration);

                                if (resolvedFile != null) {
                                    cboLinkerCommandFile.setText(resolvedFile
                                        .getProjectRelativePath().toString());
                                }
                            }
                            else
                            {
                                cboLinkerCommandFile.setText(this.initialLinkerCommandFile
                                    .toString());
                            }
                        }
                        else
                        {
                            // For example, in creation mode with an existing default and no
                            // initial value, "automatic" is shown and maps back to the default
                            // path.
                            if (currentValue != null)
                            {
                                cboLinkerCommandFile.setText(currentValue);
                            }
                            else if (supportsAutoCmd)
                            {
                                cboLinkerCommandFile.setText(ProjectUIMessages.entry_automatic);
                            }
                            else
                            {
                                cboLinkerCommandFile.setText(
                                    defaultValue != null ? defaultValue.toString() : "");
                            }
                        }
                    }
                    // Size the visible list to the number of items
                    cboLinkerCommandFile.setVisibleItemCount(CommonUIUtil
                        .computeListHeight(cboLinkerCommandFile.getItemCount()));
                }
            }
        }
        finally
        {
            // Ends the update bracket even if tool lookup or file listing throws.
            endUpdate(cboLinkerCommandFile);
        }
    }

    /**
     * Same triggers as the linker command file combo, since the library choice also depends on
     * output type, endianness, format and tool.
     */
    private void updateRuntimeSupportLibrary(String property, boolean contextChanged)
    {
        if (viewer.isBasicMode()) {
            return;
        }
        if (!property.equals(PROP__INITIALIZE_ME) &&
                !property.equals(PROP__OUTPUT_TYPE) &&
                !property.equals(PROP__DEVICE_ENDIANNESS) &&
                !property.equals(PROP__OUTPUT_FORMAT) &&
                !contextChanged)
        {
            return;
        }
        if (property.equals(PROP__RUNTIME_SUPPORT_LIB)) {
            return;
        }
        if (getSelectedOutputType().isSubTypeOf(OutputType.STATIC_LIBRARY)) {
            disableRuntimeSupportLibraryControls();
        }
        else {
            enableRuntimeSupportLibraryControls();
        }

        startUpdate(cboRuntimeSupportLibrary);
        try
        {
            ProjectAttributes context = contextProvider.getProjectAttributes();
            Version codegenVersion = context != null ? context.toolVersion : null;

            String currentValue = null;
            // Unlike the linker command file check, full paths are compared here, not only file
            // names.
            if (this.displayedConfiguration != null) /* only track this for Modify Settings Command */
            {
                /* If we are modifying Runtime support library and user enters his rts, the
                 * pulldown tool set should include user rts. */
                IPath oldDefaultValue = (IPath) cboRuntimeSupportLibrary.getData(DATA__DEFAULT_VALUE);
                ICommonTypes.ToolChain oldDefaultValueToolchain =
                        (ICommonTypes.ToolChain) cboRuntimeSupportLibrary
                                .getData(DATA__DEFAULT_VALUE__TOOLCHAIN);
                if (oldDefaultValue != null && !oldDefaultValue.equals(
                            getSelectedRuntimeSupportLibrary())
                        && codegenVersion != null
                        && oldDefaultValueToolchain == codegenVersion.toolChain) {
                    currentValue = cboRuntimeSupportLibrary.getText();
                }
            }
            // Clear the contents
            cboRuntimeSupportLibrary.removeAll();
            cboRuntimeSupportLibrary.setText("");

            if (device != null)
            {
                if (context != null && codegenVersion != null)
                {
                    codegenVersion = CodegenToolDiscoveryManager.INSTANCE
                            .findSupportedCodegenToolVersion(device, codegenVersion);
                    btnBrowseRuntimeSupportLibrary.setEnabled(codegenVersion != null);
                    CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                            device.getISAFamily(),
                            codegenVersion);
                    boolean supportsAutoRts = false;
                    IPath defaultValue = null;
                    if (tool != null)
                    {
                        // The library directory comes from the tool alone and is stored for the
                        // browse dialog; null if it is not a directory.
                        File libDir = getRuntimeSupportLibraryDirectory(device, tool);
                        cboRuntimeSupportLibrary.setData(DATA__LIB_DIR, libDir);

                        // "Automatic" is offered when the ISA family and version support automatic
                        // library selection.
                        if (ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), codegenVersion))
                        {
                            this.cboRuntimeSupportLibrary.add(ProjectUIMessages.entry_automatic);
                            supportsAutoRts = true;
                        }

                        // "None" is always offered; the matching libraries found in the tool's
                        // directory follow it.
                        this.cboRuntimeSupportLibrary.add(ProjectUIMessages.entry_none);

                        // Get the default value. Must do this after the Auto
                        // option has been added or in conjunction with the
                        // above if block
                        defaultValue = device.getDefaultRuntimeSupportLibrary(
                                context,
                                supportsAutoRts);
                        // The default and its tool chain are saved for the comparison made by the
                        // next repopulation in modification mode.
                        this.cboRuntimeSupportLibrary.setData(DATA__DEFAULT_VALUE, defaultValue);
                        cboRuntimeSupportLibrary.setData(
                                DATA__DEFAULT_VALUE__TOOLCHAIN,
                                codegenVersion.toolChain);
                        // Null when the directory is missing, which adds no entries.
                        String[] libs = getAvailableRuntimeSupportLibraryNames(device, tool);
                        for (int i = 0; libs != null && i < libs.length; i++)
                        {
                            this.cboRuntimeSupportLibrary.add(libs[i]);
                        }
                    }

                    // Select the runtime support library
                    if (cboRuntimeSupportLibrary.getControl().isEnabled())
                    {
                        // An initial Device.LIB_C on ToolChain.TI shows "automatic" when
                        // supported; getSelectedRuntimeSupportLibrary maps "automatic" back to
                        // Device.LIB_C, so the value round-trips. It comes before the plain
                        // initial-value branch.
                        if (context.toolChain == ICommonTypes.ToolChain.TI
                                && Device.LIB_C.equals(this.initialRuntimeSupportLibrary) )
                        {
                            /* This case comes before the initialRuntimeSupportLibrary != null
                             * check so that "auto" is selected for compilers that support it.
                             */
                            this.cboRuntimeSupportLibrary.setText(supportsAutoRts ?
                                    ProjectUIMessages.entry_automatic :
                                        this.initialRuntimeSupportLibrary.toString());
                        }
                        else
                        if ( context.toolChain == ICommonTypes.ToolChain.GNU &&
                                this.initialRuntimeSupportLibrary == null )
                        {
                            /* always auto for GNU platforms */
                            this.cboRuntimeSupportLibrary.setText(ProjectUIMessages.entry_automatic);
                        }
                        else
                        if (this.initialRuntimeSupportLibrary != null)
                        {
                            // Any other initial library is shown as its path text.
                            this.cboRuntimeSupportLibrary.setText(this.initialRuntimeSupportLibrary
                                    .toString());
                        }
                        else
                        if (currentValue != null)
                        {
                            // The kept user value from modification mode comes after the initial
                            // value.
                            this.cboRuntimeSupportLibrary.setText(currentValue);
                        }
                        else
                        if (context.toolChain == ICommonTypes.ToolChain.TI
                                && Device.LIB_C.equals(defaultValue))
                        {
                            // Select "auto" for compilers that support it
                            this.cboRuntimeSupportLibrary.setText(supportsAutoRts ?
                                    ProjectUIMessages.entry_automatic : defaultValue.toString());
                        }
                        else
                        if ( context.toolChain == ICommonTypes.ToolChain.GNU &&
                                defaultValue == null )
                        {
                            /* always auto for GNU platforms */
                            this.cboRuntimeSupportLibrary.setText(ProjectUIMessages.entry_automatic);
                        }
                        else
                        {
                            // Final fallback: the default path, or empty text when there is none.
                            this.cboRuntimeSupportLibrary
                                .setText(defaultValue != null ? defaultValue.toString() : "");
                        }
                    }
                    // Size the visible list to the number of items
                    this.cboRuntimeSupportLibrary.setVisibleItemCount(CommonUIUtil
                        .computeListHeight(cboRuntimeSupportLibrary.getItemCount()));
                }
            }
        }
        finally
        {
            // Ends the update bracket even if population throws.
            endUpdate(cboRuntimeSupportLibrary);
        }
    }

    // =========================================================================
    // Validation

    @Override
    public String getErrorMessage()
    {
        // Only the output format is validated, against the tool version in the context last stored
        // by handleChange; without device, context or version the superclass decides.
        if (device != null && context != null)
        {
            Version codegenVersion = context.toolVersion;
            if (codegenVersion == null)
            {
                return super.getErrorMessage();
            }
            OutputFormat outputFormat = getSelectedOutputFormat();
            if (outputFormat != null)
            {
                if (!ProjectCoreUtils.supportsOutputFormat(
                        device.getISAFamily(),
                        codegenVersion,
                        outputFormat))
                {
                    // Each unsupported format has its own message, with the tool version inserted.
                    if (outputFormat == OutputFormat.COFF)
                    {
                        return NLS.bind(
                                ProjectUIMessages.advancedSettingsSelector_msg_coffNotSupported,
                                codegenVersion);
                    }
                    else if (outputFormat == OutputFormat.ELF)
                    {
                        return NLS.bind(
                                ProjectUIMessages.advancedSettingsSelector_msg_elfNotSupported,
                                codegenVersion);
                    }
                }
            }
            // A supported or unmapped format defers to the superclass checks.
            return super.getErrorMessage();
        }
        return super.getErrorMessage();
    }

    // =========================================================================
    // ICreationSettingsSelector

    @Override
    public void captureUserInput(CCSProjectCreationCommand cmd)
    {
        // Endianness and format are always copied; paths only outside basic mode, each with a flag
        // saying whether the user changed it.
        cmd.endianness = getSelectedEndianness();
        cmd.outputFormat = getSelectedOutputFormat();
        if (!viewer.isBasicMode())
        {
            cmd.setLinkerCommandFile(getSelectedLinkerCommandFile(),
                    isUserModified(cboLinkerCommandFile));
            cmd.setRuntimeSupportLibrary(getSelectedRuntimeSupportLibrary(),
                    isUserModified(cboRuntimeSupportLibrary));
        }
    }

    // =========================================================================
    // Getters

    public OutputTypeReference getSelectedOutputType()
    {
        // Display text is mapped back through setData; text matching no item, such as empty text,
        // gives null.
        return (OutputTypeReference) cboOutputType.getData(cboOutputType.getText());
    }

    public Endianness getSelectedEndianness()
    {
        return (Endianness) cboDeviceEndianness.getData(cboDeviceEndianness.getText());
    }

    public OutputFormat getSelectedOutputFormat()
    {
        return (OutputFormat) cboOutputFormat.getData(cboOutputFormat.getText());
    }

    public IPath getSelectedLinkerCommandFile()
    {
        // The text is interpreted in order: "none", "automatic", or a typed path.
        String stringValue = cboLinkerCommandFile.getText();
        if (ProjectUIMessages.entry_none.equals(stringValue))
        {
            // "None" becomes the empty path, not null.
            return Path.EMPTY;
        }
        else if (ProjectUIMessages.entry_automatic.equals(stringValue))
        {
            // "Automatic" becomes the stored default path, which exists whenever that entry was
            // offered.
            return (IPath) cboLinkerCommandFile.getData(DATA__DEFAULT_VALUE);
        }
        else
        {
            // Any other text, including a bare file name from the list, is parsed as an OS path.
            return Path.fromOSString(stringValue);
        }
    }

    public IPath getSelectedRuntimeSupportLibrary()
    {
        String stringValue = cboRuntimeSupportLibrary.getText();
        if (ProjectUIMessages.entry_none.equals(stringValue))
        {
            return Path.EMPTY;
        }
        else if (ProjectUIMessages.entry_automatic.equals(stringValue))
        {
            // "Automatic" maps to Device.LIB_C rather than to the stored default.
            return Device.LIB_C;
        }
        else
        {
            return Path.fromOSString(stringValue);
        }
    }

    // =========================================================================
    // Controls enabling/disabling

    private void disableLinkerCommandFileControls()
    {
        // Label, combo and browse button are disabled together.
        disable(
                cboLinkerCommandFile,
                lblLinkerCommandFile,
                btnBrowseLinkerCommandFile);
    }

    private void enableLinkerCommandFileControls()
    {
        // Enabling restores the same three controls.
        enable(
                cboLinkerCommandFile,
                lblLinkerCommandFile,
                btnBrowseLinkerCommandFile);
    }

    private void disableRuntimeSupportLibraryControls()
    {
        // Same grouping for the runtime library row.
        disable(
                cboRuntimeSupportLibrary,
                lblRuntimeSupportLibrary,
                btnBrowseRuntimeSupportLibrary);
    }

    private void enableRuntimeSupportLibraryControls()
    {
        // Re-enables label, combo and browse button of the runtime library row.
        enable(
                cboRuntimeSupportLibrary,
                lblRuntimeSupportLibrary,
                btnBrowseRuntimeSupportLibrary);
    }

    // =========================================================================
    // Helpers - run-time support libraries

    private static String[] getAvailableRuntimeSupportLibraryNames(
            Device device,
            CodegenToolDescriptor tool)
    {
        // A missing library directory gives null rather than an empty list.
        File libDir = getRuntimeSupportLibraryDirectory(device, tool);
        if (libDir == null)
        {
            return null;
        }

        final String runtimeSupportLibraryExtension = "." + tool.getDefinition().getType()
                .getDefaultStaticLibraryExtension();
        // Only file names are returned, filtered by the extension with a leading dot; File.list
        // also returns null when the listing fails.
        return libDir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(runtimeSupportLibraryExtension);
            }
        });
    }

    private static String[] getAvailableLinkerCommandFileNames(
            ProjectAttributes context,
            Device device,
            CodegenToolDescriptor tool)
    {
        File libDir = getLinkerCommandFileDirectory(context, device, tool);
        if (libDir == null)
        {
            return null;
        }

        final String linkerCommandFileExtensions[] = tool.getDefinition().getType()
                .getDefaultLinkerCommandFileExtensions();
        // A name is accepted if it ends with a dot and any of the tool's linker command file
        // extensions.
        return libDir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                for (String ext : linkerCommandFileExtensions)
                {
                    if (name.endsWith("." + ext))
                    {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static File getRuntimeSupportLibraryDirectory(
            Device device,
            CodegenToolDescriptor tool)
    {
        // Returns null unless the path names an existing directory.
        File libDir = tool.getLibDirectory().toFile();
        if (!libDir.isDirectory())
        {
            return null;
        }
        return libDir;
    }

    private static File getLinkerCommandFileDirectory(
            ProjectAttributes context,
            Device device,
            CodegenToolDescriptor tool)
    {
        // The location depends on device, context and tool; null unless it is an existing
        // directory.
        File libDir = device.getLinkerCommandFileLocation(context, tool).toFile();
        if (!libDir.isDirectory())
        {
            return null;
        }
        return libDir;
    }

    // =========================================================================
    // Helpers

    private static IFile resolveLinkerCommandFile(
            IPath cmdFilePath,
            IConfiguration configuration)
    {
        // Looks for the file at the given project path; if absent or not a file, takes the first
        // direct project member whose name matches the linker command file content type.
        IProject project = configuration.getOwner().getProject();

        // Start out by attempting to find the referenced linker command file
        // in the specified path
        IResource cmdFile = project.findMember(cmdFilePath);
        if (cmdFile != null && cmdFile.getType() != IResource.FILE)
        {
            cmdFile = null;
        }

        // Otherwise take the first project file whose content type is
        // linker command file
        if (cmdFile == null)
        {
            try
            {
                // members() lists only top-level resources, so files in subfolders are not found
                // here.
                for (IResource c : project.members())
                {
                    if (c.getType() == IResource.FILE
                            && CommonCorePlugin.isFileOfContentType(
                                c.getName(),
                                "com.ti.common.core.linkerCommandFile"))
                    {
                        cmdFile = c;
                        break;
                    }
                }
            }
            catch (CoreException e)
            {
                // ignore; no linker command file found
            }
        }

        // A match excluded from the build for this configuration counts as not found.
        if (cmdFile == null
                || cmdFile.getType() != IResource.FILE
                || CTIProjectCoreUtils.isExcludedFromBuild(cmdFile, configuration)) {
            return null;
        }

        return (IFile) cmdFile;
    }

    /**
     * Converts stored setting text to a path; null and the literal "null" both give null.
     */
    private static IPath toPath(String pathString)
    {
        if (pathString == null)
        {
            return null;
        }
        if ("null".equals(pathString))
        {
            return null;
        }
        return Path.fromOSString(pathString);
    }
}
