/*
 * Holds the translatable user-interface strings for the project UI as public static String fields,
 * which the Eclipse NLS mechanism fills once when the class is initialized. The static block at
 * the end passes the bundle base name and this class to initializeMessages. That call reads the
 * matching properties file for the current locale and gives each field the value of the key with
 * exactly the same name. Callers just read the fields and need no set-up call, because reading any
 * field triggers class initialization and so the loading.
 */
package com.ti.ccstudio.project.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what gives access to its protected static initializeMessages helper used in the
 * static block below.
 */
public class ProjectUIMessages extends NLS
{
   /**
    * Base name resolved through the class loader with dots as folders, so it points at a
    * messages.properties file in this same package; NLS tries locale-specific variants of that
    * name before the plain file. Moving or renaming that file without updating this string leaves
    * the fields without their real text.
    */
   private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.internal.messages";

   /**
    * Every field here must stay public, static and non-final, because NLS assigns them
    * reflectively and cannot set a final field. The field name is the exact, case-sensitive key
    * looked up in the properties file, so renaming a field also means renaming its key.
    */
   public static String entry_none;
   public static String entry_automatic;

   /**
    * Declaration order and the blank-line grouping mean nothing to NLS, because lookup is purely
    * by name; a new string only needs a new field here plus a key of the same name in the
    * properties file.
    */
   public static String MessageBox_errorTitle;
   public static String MessageBox_warningTitle;
   public static String MessageBox_doNotShowAgain;

   public static String newCCSProjectWizard_title;

   public static String projectSettingsPage_title;
   public static String projectSettingsPage_description;
   public static String projectSettingsPage_projectName;
   public static String projectSettingsPage_useDefaultLocation;
   public static String projectSettingsPage_location;
   public static String projectSettingsPage_dlgTitle_selectLocation;

   public static String projectSettingsPage_projectTemplates;

   /**
    * Names containing error or msg get no special handling from NLS; they load exactly like labels
    * and titles, and any difference lies only in how callers use the text.
    */
   public static String projectSettingsPage_error_noProjectName;
   public static String projectSettingsPage_error_invalidProjectName;
   public static String projectSettingsPage_error_projectExists;
   public static String projectSettingsPage_error_noLocation;
   public static String projectSettingsPage_error_invalidLocation;
   public static String projectSettingsPage_error_fileExists;

   public static String importLegacyProjectWizard_title;
   public static String importLegacyProjectWizard_error;
   public static String importLegacyProjectWizard_exception;

   public static String legacyProjectSelectionPage_title;
   public static String legacyProjectSelectionPage_message;

   public static String legacyProjectSelectionPage_selectFile;
   public static String legacyProjectSelectionPage_selectSearchDir;

   public static String legacyProjectSelectionPage_discoveredProjects;
   public static String legacyProjectSelectionPage_copyIntoWorkspace;
   public static String legacyProjectSelectionPage_keepLocation;
   public static String legacyProjectSelectionPage_createSubfolder;

   /**
    * Paired names such as badFile and badFilePath are two independent keys, and each must be
    * present in the properties file on its own.
    */
   public static String legacyProjectSelectionPage_msg_badFile;
   public static String legacyProjectSelectionPage_msg_badFilePath;

   public static String legacyProjectSelectionPage_msg_badDir;
   public static String legacyProjectSelectionPage_msg_badDirPath;
   public static String legacyProjectSelectionPage_msg_locationCollision;

   public static String legacyProjectSelectionPage_task_searching;
   public static String legacyProjectSelectionPage_task_checking;

   public static String codegenToolsSelectionPage_title;
   public static String codegenToolsSelectionPage_message;
   public static String codegenToolsSelectionPage_col_project;
   public static String codegenToolsSelectionPage_col_deviceFamily;
   public static String codegenToolsSelectionPage_col_toolVersion;
   public static String codegenToolsSelectionPage_applyToAll;

   public static String advancedOptionsPage_title;
   public static String advancedOptionsPage_message;

   public static String advancedOptionsPage_commonRoot;
   public static String advancedOptionsPage_commonRoot_note;
   public static String advancedOptionsPage_commonRoot_use;
   public static String advancedOptionsPage_commonRoot_variableName;
   public static String advancedOptionsPage_commonRoot_path;
   public static String advancedOptionsPage_commonRoot_browseDlgTitle;

   public static String advancedOptionsPage_msg_badCommonRoot;

   public static String importMacrosWizard_title;
   public static String exportMacrosWizard_title;

   public static String macrosFileSelectionPage_title;
   public static String macrosFileSelectionPage_msg_import;
   public static String macrosFileSelectionPage_msg_export;

   public static String macrosFileSelectionPage_scope;
   public static String macrosFileSelectionPage_applyToWorkspace;
   public static String macrosFileSelectionPage_selectScope;

   public static String macrosFileSelectionPage_macrosFile;
   public static String macrosFileSelectionPage_overwrite;

   public static String macrosFileSelectionPage_msg_fileNotFound;
   public static String macrosFileSelectionPage_msg_fileExists;

   public static String wizardProjectsImportPage_dlgInitializingMacros_title;
   public static String wizardProjectsImportPage_dlgInitializingMacros_message;
   public static String wizardProjectsImportPage_lbl_project;

   public static String applyProjectTemplateWizard_title;

   public static String resourceExplorerProjectDelegate_title_importingExample;
   public static String resourceExplorerProjectDelegate_msg_projectAlreadyImported;

   public static String generalProjectImportWizardValidator_msg;

   public static String generalSettingsPage_title;
   public static String generalSettingsPage_link;

   public static String buildSettingsPage_title;

   public static String dynamicPropertiesPageManager_showAdvancedSettings;
   public static String dynamicPropertiesPageManager_hideAdvancedSettings;

   public static String toolSettingsViewer_flagSummary;
   public static String toolSettingsViewer_addFlagsButton;
   /**
    * The capital T in Title is part of the key, and because matching is case-sensitive the
    * properties entry must use the same capital; a lower-case key would not fill this field.
    */
   public static String toolSettingsViewer_addFlagsDialog_Title;

   public static String upgradeCodegenToolVersionDialog_title;

   public static String upgradeCodegenToolVersionDialog_projectType;
   public static String upgradeCodegenToolVersionDialog_codegenTools;
   public static String upgradeCodegenToolVersionDialog_allowDowngrade;
   public static String upgradeCodegenToolVersionDialog_applyToActive;
   public static String upgradeCodegenToolVersionDialog_applyToAll;

   public static String upgradeCodegenToolVersionDialog_task_saving;

   public static String configurationPropertiesPageContribution_device;
   public static String configurationPropertiesPageContribution_family;
   public static String configurationPropertiesPageContribution_variant;
   public static String configurationPropertiesPageContribution_connection;
   public static String configurationPropertiesPageContribution_verifyButton;
   public static String configurationPropertiesPageContribution_identifyButton;
   public static String configurationPropertiesPageContribution_connection_note;
   public static String configurationPropertiesPageContribution_connection_default_label;
   public static String configurationPropertiesPageContribution_autoGenerateTargetConfiguration;
   public static String configurationPropertiesPageContribution_autoGenerateTargetConfiguration_tooltip;

   public static String configurationPropertiesPageContribution_advanced;
   public static String configurationPropertiesPageContribution_endianness;
   public static String configurationPropertiesPageContribution_codegenToolsVersion;
   public static String configurationPropertiesPageContribution_outputFormat;
   public static String configurationPropertiesPageContribution_outputFormat_coff;
   public static String configurationPropertiesPageContribution_outputFormat_elf;
   public static String configurationPropertiesPageContribution_cmd;
   public static String configurationPropertiesPageContribution_rts;

   public static String configurationPropertiesPageContribution_identifyConnectStatusTitle;
   public static String configurationPropertiesPageContribution_verifyConnectStatusTitle;
   public static String configurationPropertiesPageContribution_connectStatusFinishButton;
   /**
    * Message1 and Message2 are two unrelated keys as far as NLS is concerned; nothing here joins
    * them, so any combining of the two happens wherever they are read.
    */
   public static String configurationPropertiesPageContribution_connectStatusMessage1;
   public static String configurationPropertiesPageContribution_connectStatusMessage2;
   public static String configurationPropertiesPageContribution_createCcxmlFailed;
   public static String configurationPropertiesPageContribution_verifyConnectionStart;
   public static String configurationPropertiesPageContribution_verifyConnectionExecuteCommand;
   public static String configurationPropertiesPageContribution_verifyConnectionResult;
   public static String configurationPropertiesPageContribution_verifyConnectionEnd;

   public static String configurationPropertiesPageContribution_dlgTitle_selectCmd;
   public static String configurationPropertiesPageContribution_dlgTitle_selectRts;

   public static String configurationPropertiesPageContribution_error_noDevices;
   public static String configurationPropertiesPageContribution_msg_deviceNotRecognized;
   public static String configurationPropertiesPageContribution_error_noCodegenTools;
   /**
    * These four fields share one stem but NLS links them in no way, so each suffix variant is a
    * separate lookup and each needs its own entry in the properties file.
    */
   public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__min;
   public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__end;
   public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool__both;
   public static String configurationPropertiesPageContribution_error_incompatibleCodegenTool;
   public static String configurationPropertiesPageContribution_error_projectNameCollision;

   public static String configurationPropertiesPageContribution_msg_defaultToolChainNotAvailable;

   public static String coreSettingsSelector_msg_unsupportedToolChain;
   public static String coreSettingsSelector_msg_incompatibleToolChain;
   public static String coreSettingsSelector_msg_effectiveCompilerDiffers;
   public static String coreSettingsSelector_msg_compilerNotInstalled;

   public static String coreSettingsSelector_msg_toolChainNotAvailable;

   public static String advancedSettingsSelector_msg_coffNotSupported;
   public static String advancedSettingsSelector_msg_elfNotSupported;

   public static String detailedCodegenToolsSelectionDialog_title;

   public static String detailedCodegenToolsSelectionDialog_description;
   public static String detailedCodegenToolsSelectionDialog_projectName;
   public static String detailedCodegenToolsSelectionDialog_deviceFamily;
   public static String detailedCodegenToolsSelectionDialog_codegenTools;

   public static String detailedCodegenToolsSelectionDialog_selectTool;
   public static String detailedCodegenToolsSelectionDialog_browseToTool;

   public static String detailedCodegenToolsSelectionDialog_error_noToolSelected;

   /**
    * A key missing from the properties file does not stop loading; NLS fills such a field with a
    * placeholder message naming the key instead of leaving it null, so a typo shows up as odd text
    * in the UI rather than as an exception.
    */
   public static String projectStateListener_msg_buildCancelled;

   public static String targetSelector_target;
   public static String slaveProjectSelector_create;

   public static String addFilesToProjectAction_dlgTitle;
   public static String addFilesToProjectAction_error;

   public static String linkFilesToProjectAction_dlgTitle;
   public static String linkFilesToProjectAction_error;

   public static String buildFileAction_jobName;
   public static String buildFileAction_task_rebuildingFile;

   public static String cleanFileAction_jobName;
   public static String cleanFileAction_task_cleaningFile;
   public static String cleanFileAction_console_cleaningFile;
   public static String cleanFileAction_console_done;
   
   public static String deviceOptionsPropertiesPageContribution_deviceOptions;
   
   public static String linkOrderTab_generatedCMDFiles;

   /**
    * Unlike its neighbours this name starts with a capital letter, and because keys match
    * case-sensitively the properties entry has to start with the same capital.
    */
   public static String XBuildStepsTab_custom_build_params_error;

   public static String xFileFieldEditor_title;
   public static String xFileFieldEditor_message;
   public static String xFileFieldEditor_edit;
   
   public static String xDirectoryFieldEditor_title;
   public static String xDirectoryFieldEditor_message;
   
   public static String resourceExplorerProjectDelegate_locationSelectionDialog_title;
   public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace;
   public static String resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation;
   
   public static String buildPreferencePage_consoleVerbosity;
   public static String buildPreferencePage_announceLaunchAndCompletion;
   public static String buildPreferencePage_announceLaunch;
   public static String buildPreferencePage_echoCommand;
   public static String buildPreferencePage_appendFlags;
   public static String buildPreferencePage_autoShowProblemsView;
   
   public static String buildPreferencePageContribution_deviceFamily;
   public static String buildPreferencePageContribution_codegenToolsVersion;

   /**
    * The capital T in msp430_MemoryAccess_Title is part of the key, so the properties entry must
    * spell it the same way.
    */
   public static String msp430_MemoryAccess_fileNotFound;
   public static String msp430_MemoryAccess_Title;
   
   /**
    * The _ipe and _mpu endings give two separate keys for each entry, and each one is loaded and
    * must be present on its own.
    */
   public static String msp430_MemoryAccess_enable_button_ipe;
   public static String msp430_MemoryAccess_enable_button_mpu;
   public static String msp430_MemoryAccess_useLinkerCmdFile_button_ipe;
   public static String msp430_MemoryAccess_useLinkerCmdFile_button_mpu;
   public static String msp430_MemoryAccess_useLinkerCmdFile_button_tooltip_ipe;
   public static String msp430_MemoryAccess_useLinkerCmdFile_button_tooltip_mpu;
   public static String msp430_MemoryAccess_assert_puc_tooltip_ipe;
   public static String msp430_MemoryAccess_assert_puc_tooltip_mpu;
   public static String msp430_MemoryAccess_read_access_tooltip_mpu;
   public static String msp430_MemoryAccess_write_access_tooltip_mpu;
   public static String msp430_MemoryAccess_exec_access_tooltip_mpu;
   public static String msp430_MemoryAccess_begin_address_tooltip_ipe;
   public static String msp430_MemoryAccess_begin_address_tooltip_mpu;
   public static String msp430_MemoryAccess_end_address_tooltip_ipe;
   public static String msp430_MemoryAccess_end_address_tooltip_mpu;
   public static String msp430_MemoryAccess_segment_size_desc_ipe;
   public static String msp430_MemoryAccess_manualConfig_button;
   public static String msp430_MemoryAccess_lockConfig_button;
   public static String msp430_MemoryAccess_nmi_button;

   public static String msp430_MemoryAccess_error_invalidRange;
   
   /**
    * The rule-list strings at the end follow the same one-field-per-key rule as every earlier
    * group.
    */
   public static String ruleListOptionEditor_label;
   public static String ruleListOptionEditor_group_all;
   public static String ruleListOptionEditor_btn_none;
   public static String ruleListOptionEditor_btn_all;
   
    /**
     * Runs once, when the JVM first initializes this class, after the field declarations; every
     * field therefore holds its loaded value before any outside code can read it.
     */
    static
    {
        // Passing this class tells NLS which static fields to fill and which class loader to use
        // when it looks up the bundle, so the properties file must be reachable from the class
        // loader of this bundle.
        initializeMessages(BUNDLE_NAME, ProjectUIMessages.class);
    }
}
