/*
 * Lets the user pick a code generation tool version for a device, using a read-only combo box plus
 * a "More" button that opens a detailed selection dialog. One of the init methods first sets the
 * initial version and toolchain, taken from a creation command, saved dialog settings or an
 * existing build configuration. createControls then builds the widgets, and initializeControls
 * fills the combo through handleChange and updateCodegenVersion, which pick the selection by
 * priority. Each combo item's display string is also the key of its Version data, which is how
 * getSelectedCodegenVersion turns the text back into a Version. The validation, persistence and
 * capture methods all read the selection this way, and the static lastCodegenVersion is shared by
 * every instance.
 */
package com.ti.ccstudio.project.ui.internal.widgets;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.properties.DetailedCodegenToolsSelectionDialog;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.properties.BasePropertiesPageViewer;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Allows user controls the Core settings (e.g. compiler) for a new CCS Project.
 */
public class CoreSettingsSelector extends AbstractModificationSettingsSelector
        implements ICreationSettingsSelector {

    /**
     * Property name passed to viewer.notifyChange whenever the combo's selected version changes.
     */
    private final static String PROP__CODEGEN_TOOL_VERSION =
            "CODEGEN_TOOL_VERSION"; //$NON-NLS-1$

    /**
     * Internal property that handleChange accepts even before initialization; updateCodegenVersion
     * repopulates the combo only for this value, so other properties never refill it.
     */
    private final static String PROP__INITIALIZE_ME =
            "INIT_" + CoreSettingsSelector.class.getSimpleName(); //$NON-NLS-1$

    /**
     * Dialog settings key for the tool version, written by persistPageSettings and read back by
     * init(CCSProjectCreationCommand, IDialogSettings) when no matching command is given.
     */
    private static final String STG__TOOL_VERSION = "CCS.TOOL_VERSION"; //$NON-NLS-1$

    /**
     * Dialog settings key for the toolchain name, stored next to the version and read back the
     * same way.
     */
    private static final String STG__TOOL_CHAIN = "CCS.TOOL_CHAIN"; //$NON-NLS-1$

    /**
     * Target device whose ISA family decides which tool versions are listed; updateCodegenVersion
     * leaves the combo empty when this is null.
     */
    private final Device device;

    /**
     * @see #init(CCSProjectCreationCommand, IDialogSettings)
     */
    private CCSProjectCreationCommand cmd;

    /**
     * @see #init(CCSProjectCreationCommand, IDialogSettings)
     */
    private Version initialCodegenVersion;

    /**
     * @see #init(CCSProjectCreationCommand, IDialogSettings)
     */
    private ToolChain initialToolChain;

    /** Top-level widget */
    private Composite clientArea;

    /**
     * Most recently selected codegen version, restored when no initial
     * selection applies.
     */
    private static String lastCodegenVersion;

    /** Widget - Codegen version */
    private CommonUIUtil.XCombo cboCodegenVersion;

    /** Codegen Version decorator */
    private ControlDecoration codegenVersionDecorator;

    /**
     * @param viewer
     * @param device
     *            target device
     */
    public CoreSettingsSelector(BasePropertiesPageViewer viewer, Device device) {
        super(viewer);
        this.device = device;
    }

    /**
     * Takes the initial values from the command only when it targets this same device instance
     * (compared by reference); otherwise it falls back to the saved page settings.
     */
    @Override
    public Object init(CCSProjectCreationCommand cmd, IDialogSettings pageSettings) {
        this.cmd = cmd;
        if (cmd == null || cmd.device != this.device) {
            this.initialCodegenVersion = Version.parse(pageSettings.get(STG__TOOL_VERSION));
            this.initialToolChain = ToolChain.fromString(pageSettings.get(STG__TOOL_CHAIN));
        } else {
            this.initialCodegenVersion = cmd.toolVersion;
            this.initialToolChain = cmd.toolChain;
        }
        // Reset value if it was not set
        if (this.initialCodegenVersion == Version.ZERO)
            this.initialCodegenVersion = null;

        // Don't remember previous configuration
        lastCodegenVersion = null;
        return null;
    }

    /**
     * Initializes from an existing build configuration, so the configuration's own compiler
     * version and toolchain become the initial selection.
     */
    @Override
    public Object init(IConfiguration configuration) {
        super.init(configuration);

        this.initialCodegenVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
        this.initialToolChain = CTIProjectCoreUtils.getToolChain(configuration);

        // Don't remember previous configuration
        lastCodegenVersion = null;
        return null;
    }

    /**
     * Only the toolchain is reset from the configuration, which leaves initialCodegenVersion as it
     * was; if that is null, priority 3 picks the highest supported version of this toolchain.
     */
    @Override
    public Object initWithDefaults(IConfiguration configuration) {
        super.initWithDefaults(configuration);

        this.initialToolChain = CTIProjectCoreUtils.getToolChain(configuration);
        return null;
    }

    /**
     * With both values cleared, priority 3 in updateCodegenVersion falls through to the device's
     * default toolchain.
     */
    @Override
    public void forgetInitialValues_toolChainSpecific() {
        this.initialCodegenVersion = null;
        this.initialToolChain = null;
    }

    @Override
    public void createControls(Composite parent) {
        // The parent is used directly, so the label, combo and button become siblings in the
        // parent's layout.
        clientArea = parent;
        // Create row for Codegen Tools (combo, and 'More' button)
        {
            Label lbl = new Label(clientArea, SWT.NONE);
            lbl.setText(ProjectUIMessages.configurationPropertiesPageContribution_codegenToolsVersion);

            cboCodegenVersion = CommonUIUtil.createCombo(clientArea,
                    SWT.BORDER | SWT.READ_ONLY, true);
            cboCodegenVersion.getControl()
                    .setLayoutData(CommonUIUtil.createGridData(cboCodegenVersion.getControl(), true, false));

            // The listener's own version field holds the last version it reported, and changes are
            // detected by reference comparison against it.
            cboCodegenVersion.addModifyListener(new ModifyListener() {
                private Version version;
                @Override
                public void modifyText(ModifyEvent e) {
                    if(isIgnoreEvents(cboCodegenVersion)) return;

                    Version newVersion = getSelectedCodegenVersion();
                    if(newVersion != this.version) {
                        // On the first reported change the remembered version is still null, so
                        // the initial fill never clears the initial values. A later change made
                        // after initialization, say from A to B, drops them so that a refill does
                        // not restore A.
                        if(version != null && isInitialized) {
                            // User selection overrides initial values
                            initialCodegenVersion = null;
                            initialToolChain = null;
                        }

                        boolean toolChainChanged = false;
                        // A toolchain change is flagged only when both the old and new versions
                        // exist and their toolchains differ after initialization. The flag is
                        // passed as the third argument to notifyChange.
                        if(version != null && newVersion != null && version.toolChain != newVersion.toolChain && isInitialized)
                            toolChainChanged = true;

                        this.version = newVersion;
                        viewer.notifyChange(PROP__CODEGEN_TOOL_VERSION, false, toolChainChanged);
                        setIsDirty();
                        // The display text is remembered so that priority 2 can restore it after a
                        // later refill.
                        lastCodegenVersion  = cboCodegenVersion.getText();
                    }
                }
            });

            Button btnMore = new Button(clientArea, SWT.NONE);
            btnMore.setText(CommonUIMessages.btnMore_label);
            btnMore.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnMore), SWT.DEFAULT));
            btnMore.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The current selection, possibly null, is handed to the dialog as its
                    // starting point.
                    Version toolVersion = getSelectedCodegenVersion();

                    DetailedCodegenToolsSelectionDialog dialog = new DetailedCodegenToolsSelectionDialog(
                            clientArea.getShell(), device.getISAFamily(), toolVersion);

                    if (dialog.open() != Window.OK)
                        return;

                    // The combo is refilled before the dialog's choice is applied, so that the
                    // choice is matched against a freshly queried list. The refill reruns the
                    // selection priorities, and the next line then overrides their result.
                    updateCodegenVersion(PROP__INITIALIZE_ME); // repopulate combo

                    Version selectedToolVersion = dialog.getSelectedVersion();
                    cboCodegenVersion.setText(selectedToolVersion.toDisplayString(true));
                }
            });
        }
    }

    /**
     * Both keys are written with null unless the user changed the combo and it holds a matched
     * version, so values saved in an earlier session are overwritten rather than kept.
     */
    @Override
    public void persistPageSettings(IDialogSettings pageSettings) {
        String stgToolVersion = null;
        String stgToolChain = null;
        Version codegenVersion = this.getSelectedCodegenVersion();
        if (isUserModified(this.cboCodegenVersion) && codegenVersion != null) {
            stgToolVersion = codegenVersion.toString();
            stgToolChain = codegenVersion.toolChain.name();
        }
        pageSettings.put(STG__TOOL_VERSION, stgToolVersion);
        pageSettings.put(STG__TOOL_CHAIN, stgToolChain);
    }

    /**
     * The fill runs before super.initializeControls and uses the internal property, so it does not
     * depend on isInitialized being set yet.
     */
    @Override
    public void initializeControls() {
        handleChange(PROP__INITIALIZE_ME);
        super.initializeControls();
    }

    @Override
    public void handleChange(String property) {
        // Other properties are ignored until initialization, because the combo has not been filled
        // yet.
        boolean isRelevant = isInitialized || property.equals(PROP__INITIALIZE_ME);
        if(!isRelevant) return;

        updateCodegenVersion(property);

        super.handleChange(property);
    }

    /**
     * Rebuilds the combo from the discovered tools and then selects by priority: the initial
     * version, then the last selected version (only when a configuration is displayed), then the
     * highest supported version of the chosen toolchain, and finally the first item.
     */
    private void updateCodegenVersion(String property) {
        if (!property.equals(PROP__INITIALIZE_ME))
            return;

        // startUpdate and endUpdate wrap the rebuild in try/finally, so endUpdate still runs on
        // the early return when device is null.
        startUpdate(cboCodegenVersion);
        try {
            // Populate combo with codegen tool versions
            {
                cboCodegenVersion.removeAll();
                // Clearing the text makes getSelectedCodegenVersion return null until a later step
                // matches an item.
                cboCodegenVersion.setText(""); //$NON-NLS-1$

                // Any decoration from an earlier fill is removed first, so the combo shows at most
                // one decoration.
                if (codegenVersionDecorator != null) {
                    codegenVersionDecorator.hide();
                    codegenVersionDecorator.dispose();
                    codegenVersionDecorator = null;
                }

                if (device == null) {
                    return;
                }

                List<Version> codegenVersions = CodegenToolDiscoveryManager.INSTANCE
                        .getCodegenToolVersions(device.getISAFamily());

                for (Version codegenVersion : codegenVersions) {
                    String codegenVersionString = codegenVersion.toDisplayString(true);
                    cboCodegenVersion.add(codegenVersionString);
                    // The display string is the data key, which lets getSelectedCodegenVersion map
                    // the combo text back to the Version.
                    cboCodegenVersion.setData(codegenVersionString, codegenVersion);
                }

                // The highest supported version of the device's default toolchain is stored as the
                // combo's default value, and Version.ZERO (nothing found) is stored as null.
                ToolChain defaultToolChain = device.getDefaultToolChain();
                {
                    Version defaultValue = null;
                    if (defaultToolChain != null) {
                        defaultValue = CodegenToolDiscoveryManager.INSTANCE
                                .getHighestSupportedToolVersion(device, defaultToolChain);
                        // Fix the default value
                        if (defaultValue == Version.ZERO)
                            defaultValue = null;
                    }
                    cboCodegenVersion.setData(DATA__DEFAULT_VALUE, defaultValue);
                }

                // Select best codegen version. Priorities are:
                //  1. Initial codegen version
                //  2. The most recently selected codegen version
                //  3. Default codegen version

                boolean hasSelectionBeenMade = false;

                // 1. Initial codegen version
                {
                    // The code relies on setText leaving the text empty when no item matches,
                    // which is why it checks the text length below.
                    if(initialCodegenVersion != null) {
                        String codegenVersionString  = initialCodegenVersion.toDisplayString(true);
                        Version codegenVersionValue = initialCodegenVersion;

                        cboCodegenVersion.setText(codegenVersionString);

                        // When a configuration is displayed, an unmatched initial version is still
                        // added and selected, with a decoration if needed. Without a
                        // configuration, the initial version counts only if it matched an existing
                        // item.
                        if (displayedConfiguration != null) {
                            if (cboCodegenVersion.getText().length() == 0) {
                                // If user's initial selection could not be found, add & indicate the problem
                                Version effectiveCodegenVersion = ProjectCoreUtils
                                        .getCodegenVersion(displayedConfiguration, true, true);
                                // If the configuration's effective compiler differs, for example
                                // initial A and effective B, the item becomes "A  [B]" with an
                                // info decoration. A missing effective compiler gives an error
                                // decoration instead, and an equal one adds the item undecorated.
                                if (effectiveCodegenVersion != null && !effectiveCodegenVersion.equals(codegenVersionValue)) {
                                    codegenVersionString += MessageFormat.format("  [{0}]",  //$NON-NLS-1$
                                            effectiveCodegenVersion.toDisplayString(true));
                                    codegenVersionDecorator = new ControlDecoration(
                                            cboCodegenVersion.getControl(), SWT.LEFT);
                                    codegenVersionDecorator.setImage(ProjectUIImages
                                            .getImage(ProjectUIImages.OVR__INFO));
                                    codegenVersionDecorator.setDescriptionText(NLS.bind(
                                            ProjectUIMessages.coreSettingsSelector_msg_effectiveCompilerDiffers,
                                            codegenVersionValue.toDisplayString(true),
                                            effectiveCodegenVersion.toDisplayString(true)));
                                    codegenVersionDecorator.setMarginWidth(3);
                                } else if (effectiveCodegenVersion == null) {
                                    codegenVersionDecorator = new ControlDecoration(
                                            cboCodegenVersion.getControl(), SWT.LEFT);
                                    codegenVersionDecorator.setImage(ProjectUIImages
                                            .getImage(ProjectUIImages.OVR__ERROR));
                                    codegenVersionDecorator.setDescriptionText(NLS.bind(ProjectUIMessages.coreSettingsSelector_msg_compilerNotInstalled,
                                            codegenVersionValue.toDisplayString(true)));
                                    codegenVersionDecorator.setMarginWidth(3);
                                }
                                // The possibly suffixed string is inserted at index 0 and keyed to
                                // the initial version, not the effective one, so that is what
                                // getSelectedCodegenVersion returns.
                                cboCodegenVersion.add(codegenVersionString, 0);
                                cboCodegenVersion.setData(codegenVersionString, codegenVersionValue);
                                cboCodegenVersion.setText(codegenVersionString);
                            }
                            hasSelectionBeenMade = true;
                        } else {
                            hasSelectionBeenMade = cboCodegenVersion.getText().length() != 0;
                        }
                    }
                }

                // 2. The most recently selected codegen version
                if (!hasSelectionBeenMade && displayedConfiguration != null) {
                    if (lastCodegenVersion != null) {
                        cboCodegenVersion.setText(lastCodegenVersion);
                        hasSelectionBeenMade = cboCodegenVersion.getText().length() != 0;
                    }
                }

                // 3. Default codegen version
                if(!hasSelectionBeenMade) {
                    // #1: Use initial version or user's overriding toolchain
                    ToolChain toolChain = null;
                    // The toolchain comes from the initial version first, then from the initial
                    // toolchain, and finally from the device default.
                    if(this.initialCodegenVersion != null)
                        toolChain = this.initialCodegenVersion.toolChain;
                    else if(this.initialToolChain != null)
                        toolChain = this.initialToolChain;

                    // #2: Use default toolchain
                    if(toolChain == null)
                        toolChain = defaultToolChain;

                    // Select the highest version of the toolchain
                    Version highestVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedToolVersion(
                            device, toolChain);

                    // If this version's display string matches no item, the text stays empty and
                    // the fallback below selects the first item instead.
                    String codegenVersionString  = highestVersion.toDisplayString(true);
                    cboCodegenVersion.setText(codegenVersionString);
                    hasSelectionBeenMade = cboCodegenVersion.getText().length() != 0;
                }

                // If selection was not yet made, select the 1st value
                if(!hasSelectionBeenMade) {
                    // When the combo has no items this selects nothing, and getErrorMessage then
                    // reports that no codegen tools were found.
                    cboCodegenVersion.select(0);
                }
            }
        } finally {
            endUpdate(cboCodegenVersion);
        }
    }

    /**
     * Checks run in this order: an empty list, a version outside the device's supported range, and
     * then a toolchain that differs from the creation command's.
     */
    @Override
    public String getErrorMessage() {
        if(cboCodegenVersion.getItemCount() == 0)
            return ProjectUIMessages.configurationPropertiesPageContribution_error_noCodegenTools;

        Version toolVersion = getSelectedCodegenVersion();
        // The message is chosen by which bounds the device defines for the selected toolchain:
        // both, only a minimum, only an end, or neither.
        if(!this.device.isSupportedBy(toolVersion)) {
            Version minToolVersion = device.getMinCodegenToolVersion(toolVersion.toolChain);
            Version endToolVersion = device.getEndCodegenToolVersion(toolVersion.toolChain);
            if(minToolVersion != null) {
                if(endToolVersion != null) {
                    return NLS.bind(
                            ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__both,
                            minToolVersion, endToolVersion);
                } else {
                    return NLS.bind(
                            ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__min,
                            minToolVersion);
                }
            } else if(endToolVersion != null) {
                return NLS.bind(
                        ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool__end,
                        endToolVersion);
            }
            return NLS.bind(
                    ProjectUIMessages.configurationPropertiesPageContribution_error_incompatibleCodegenTool,
                    toolVersion);
        }

        // For a new project, the selected version's toolchain must match the toolchain the command
        // requested.
        if(cmd != null && cmd.toolChain != toolVersion.toolChain)
            return NLS.bind(ProjectUIMessages.coreSettingsSelector_msg_incompatibleToolChain,
                    cmd.toolChain); 

        return super.getErrorMessage();
    }

    /**
     * Warnings are checked in this order: the default toolchain is missing while others exist, the
     * selected toolchain is unsupported, and the displayed configuration's toolchain has no
     * installed tool.
     */
    @Override
    public String getWarningMessage() {
        // Both queries use the same ISA family and differ only in the toolchain argument, null
        // versus the device default, and Version.ZERO marks an empty result.
        Version highestAvailableToolVersion = CodegenToolDiscoveryManager.INSTANCE
                .getHighestAvailableToolVersion(device.getISAFamily(), null);
        Version highestRecommendedToolVersion = CodegenToolDiscoveryManager.INSTANCE
                .getHighestAvailableToolVersion(device.getISAFamily(), device.getDefaultToolChain());

        if ((highestAvailableToolVersion != Version.ZERO)
                && (highestRecommendedToolVersion == Version.ZERO)) {
            return NLS.bind(ProjectUIMessages.configurationPropertiesPageContribution_msg_defaultToolChainNotAvailable,
                    device.getDefaultToolChain());
        }

        Version selectedToolVersion = getSelectedCodegenVersion();
        ToolChain selectedToolChain = selectedToolVersion.toolChain;
        if(!device.hasSupportFor(selectedToolChain)) {
            // Special exception for unsupported device/toolchain combination
            boolean ignoreUnsupportedToolChain = false;
            // A toolchain the creation command explicitly asked for is accepted even if the device
            // does not list support for it.
            if(cmd != null && cmd.toolChain == selectedToolChain)
                ignoreUnsupportedToolChain = true;

            if(!ignoreUnsupportedToolChain) {
                return NLS.bind(ProjectUIMessages.coreSettingsSelector_msg_unsupportedToolChain,
                        selectedToolChain);
            }
        }

        // Only on a properties page: if the configuration's current toolchain has no installed
        // tool, the warning names both that toolchain and the selected one.
        if(displayedConfiguration != null) {
            ToolChain currentToolChain = CTIProjectCoreUtils.getToolChain(displayedConfiguration);
            Version availableToolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestAvailableToolVersion(
                    device.getISAFamily(), currentToolChain);

            if(availableToolVersion == Version.ZERO) {
                return NLS.bind(ProjectUIMessages.coreSettingsSelector_msg_toolChainNotAvailable,
                        currentToolChain, selectedToolChain);
            }
        }

        return super.getWarningMessage();
    }

    @Override
    public boolean isComplete() {
        // A page counts as incomplete whenever the combo text does not map to a Version, including
        // when it is empty.
        if(getSelectedCodegenVersion() == null)
            return false;
        return super.isComplete();
    }

    @Override
    public void captureUserInput(CCSProjectCreationCommand cmd) {
        // Only the version is written, because the toolchain travels inside Version.toolChain.
        cmd.toolVersion = getSelectedCodegenVersion();
    }

    /**
     * @return the Codegen version selected in the combo box
     */
    public Version getSelectedCodegenVersion() {
        // Items are keyed by their display string (set in updateCodegenVersion), so this returns
        // null whenever the text matches no added item, including empty text.
        return (Version) cboCodegenVersion.getData(cboCodegenVersion.getText());
    }
}
