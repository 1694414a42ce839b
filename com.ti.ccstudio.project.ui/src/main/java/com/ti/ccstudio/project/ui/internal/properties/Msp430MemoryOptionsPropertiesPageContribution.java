/*
 * Builds and saves the device-specific memory protection section of a build-configuration
 * properties page for MPU or IPE settings. init or initWithDefaults first loads the device's
 * "AccessManagementOptions" descriptor into option objects through loadOptions; init also reads
 * stored state from the subclass's options string and from the linker's --define symbols.
 * contributeControls then creates the SWT widgets and lets the subclass add segment rows into
 * addressRangeControls and accessControls, and initializeControls pushes the loaded state into
 * them. Listeners keep the mode and flag fields in step with the widgets, and handleChange
 * rebuilds everything when the device or tool chain changes. saveCustomModifications writes linker
 * define symbols, the linker library list and an options string back through the subclass hooks.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.properties.temp.Messages;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPageViewer;
import com.ti.common.project.ui.internal.properties.IConfigurationPropertiesPageContribution;
import com.ti.common.project.ui.internal.properties.Msp430MemoryConfigurationPropertiesPage;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Defines base class implementation for Device specific contributions to the Configuration Settings Memory Page
 */
@SuppressWarnings("restriction")
public abstract class Msp430MemoryOptionsPropertiesPageContribution implements
        IConfigurationPropertiesPageContribution {

    /**
     * Abstract representation of an option.
     */
    public static abstract class AOption {
        /**
         * Type of an option
         */
        public static enum Type {
            /**
             * Each constant's name doubles as the option id and as the key in the options map;
             * descriptor prefixes are upper-cased and matched against these names, so
             * "mpu_properties(...)" selects MPU_PROPERTIES.
             */
            MPU_MEMORYSEGMENTS, IPE_MEMORYSEGMENTS, MPU_INFOMEMORYLIST, IPE_INFOMEMORYLIST, MPU_PROPERTIES, IPE_PROPERTIES
        }

        /**
         * Option ID
         */
        public final String id;

        /**
         * Option name
         */
        public final String name;

        /**
         * Option type
         */
        public final Type type;

        /**
         * A colon is appended when absent, so "a" becomes "a:" while "a:" stays as it is; a null
         * name fails here with a NullPointerException from endsWith.
         */
        protected AOption(String id, String name, Type type) {
            if (!name.endsWith(":")) { //$NON-NLS-1$
                name = name + ':';
            }
            this.id = id;
            this.name = name;
            this.type = type;
        }

        /**
         * Converts option value to String.
         *
         * @param value
         *            option value
         * @return string representation of the value.
         */
        public abstract String serializeValue(Value value);

        /**
         * Parses string representation of a value.
         *
         * @param string
         *            string representation of a value.
         * @return option value.
         */
        public abstract Value deserializeValue(String string);

        /**
         * Hashes on the id alone, matching equals below, so two options of the same class and id
         * collide as the same key.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            // Requires the exact runtime class, so a SegmentListOption and a MemoryProperties
            // sharing an id are still unequal.
            if (obj.getClass() != this.getClass()) {
                return false;
            }
            return this.id.equals(((AOption) obj).id);
        }
    }

    /**
     * Base class for (option) value parameters.
     */
    public static abstract class AParam {
        /**
         * Applies the parameter to the viewer; does nothing by default.
         *
         * @param viewer
         *            viewer to be updated.
         */
        public void applyToViewer(ConfigurationPropertiesPageViewer viewer) {
        }

        /**
         * Applies the parameter to the initializer data; does nothing by default.
         *
         * @param userData
         *            initialization data to be updated.
         */
        public void applyToInitializerCommand(Map<String, Object> userData) {
        }
    }

    /**
     * A single access right of a memory segment.
     */
    public static class MemoryAccessType {
        /**
         * id comes from formatAccessId, name is the access type label used as the map key in
         * parseParamListString, value is the bracketed command text, and defaultAccess is raised
         * by a "default=" parameter. No equals or hashCode is overridden, so maps keyed by these
         * objects, such as accessControls, match them by identity.
         */
        String id = null;
        String name = null;
        String value = null;
        boolean defaultAccess = false;

        public MemoryAccessType(String id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        public void setDefault(boolean isDefault) {
            defaultAccess = isDefault;
        }

        /**
         * Returns the bracketed command text parsed with the access type, or the name itself when
         * no brackets were given.
         */
        public String serializeValue() {
            return value;
        }
    }

    /**
     * Parameters of one memory segment: default start and end address strings, null when the
     * descriptor gives none, and the access types keyed by name in descriptor order, which
     * initializeControls relies on to map list positions to access bits.
     */
    public static class MemorySegmentParam extends AParam {
        final String start;
        final String end;
        final Map<String, MemoryAccessType> accessTypes;

        public MemorySegmentParam(String start, String end,Map<String, MemoryAccessType> accessTypes) {
            this.start = start;
            this.end = end;
            this.accessTypes = accessTypes;
        }
    }

    /**
     * Address text fields of a memory segment.
     */
    public static class MemorySegmentRangeControl {
        /**
         * When end is null the control holds a single boundary field, and
         * validateAddressesControls pairs it with the previous boundary to form a range.
         */
        Value segment;
        Text start;
        Text end;

        public MemorySegmentRangeControl(Value value, Text start) {
            segment = value;
            this.start = start;
        }

        public MemorySegmentRangeControl(Value value, Text start, Text end) {
            segment = value;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Properties option whose body is a colon-separated list of flags or key=value pairs;
     * initializeControls reads the "lock", "nmi", "enable" and "initLib" keys from it.
     */
    public static class MemoryProperties extends AOption {
        public final Map<String,Object> properties = new HashMap<String,Object>();

        public MemoryProperties(String id, String name,List<String> properties) {
            // The id must be one of the Type names or valueOf throws IllegalArgumentException;
            // loadOptions passes type.name(), which satisfies this.
            super(id, name,  AOption.Type.valueOf(id));

            for(String property: properties){
                // Splits around "=" with optional spaces: "initLib = x" stores key initLib with
                // value "x", while a bare "lock" stores key lock with a null value, so presence
                // checks use containsKey rather than the value.
                String[] tokens = property.split("\\s*=\\s*"); //$NON-NLS-1$
                String option = null;
                if(tokens.length > 1){
                    option = tokens[1];
                }
                this.properties.put(tokens[0],option);
            }

        }

        @Override
        public String serializeValue(Value v) {
            return v.id;
        }

        @Override
        public Value deserializeValue(String s) {
            return null;
        }

        /**
         * Presence of the key is what counts; a key stored with a null value still answers true.
         */
        public boolean containProperty(String key){
            return this.properties.containsKey(key);
        }

        public Object getProperty(String key){
            return this.properties.get(key);
        }
    }

    /**
     * Segment list option.
     */
    public static class SegmentListOption extends AOption {
        /**
         * Segment choices.
         */
        public final Map<String, Value> segments;

        /**
         * The choices map is stored as given, so segment order is the descriptor order kept by the
         * LinkedHashMap built in parseAccessManagementOptionString.
         */
        public SegmentListOption(String id, String name, Map<String, Value> choices) {
            super(id, name,  AOption.Type.valueOf(id));
            this.segments = choices;
        }

        @Override
        public String serializeValue(Value v) {
            return v.id;
        }

        @Override
        public Value deserializeValue(String s) {
            // Looks up a segment by its id; an unknown id yields null.
            return segments.get(s);
        }
    }

    /**
     * Option value: a segment with its parameters.
     */
    protected static class Value {
        /**
         * id is the segment id from the descriptor and name its bracketed label, or the id again
         * when no label is given; for values built by parseAccessManagementOptionString, param is
         * a MemorySegmentParam, which initializeControls casts to.
         */
        public final String id;
        public final String name;
        public final AParam param;

        public Value(String id, String name, AParam param) {
            this.id = id;
            this.name = name;
            this.param = param;
        }
    }

    // Memory Access Options separator
    protected static final String SEPARATOR = "_";//$NON-NLS-1$

    // Memory Access Options
    private static final String OPTIONS_ENABLED = "enabled";//$NON-NLS-1$
    /**
     * Keys of the name:value pairs in the options string written by saveCustomModifications and
     * parsed by init, e.g. "enabled:true;lock:false;NMI:true;mode:1;", where mode "0" means the
     * linker command file solution and "1" the manual one.
     */
    private static final String OPTIONS_MODE = "mode";//$NON-NLS-1$
    private static final String OPTIONS_LOCKED = "lock";//$NON-NLS-1$
    private static final String OPTIONS_NMI = "NMI";//$NON-NLS-1$

    // Default Solution
    private static final String USE_LINK_CMD = "0";//$NON-NLS-1$
    // Manual Solution
    private static final String USER_DEFINED = "1";//$NON-NLS-1$

    // Linker Command Options constants
    protected static final String LINKER_OPT_LIBRARY = "--library"; //$NON-NLS-1$
    protected static final String LINKER_OPT_DEFINE = "--define"; //$NON-NLS-1$

    // Linker Variables constants
    protected static final String LINKER_VAR_ID_ENABLE = "ENABLE"; //$NON-NLS-1$
    /**
     * Ids are keys into the subclass's getLinkerVariables map, which supplies the real define
     * names; SEGMENT and ACCESS entries gain a numeric suffix, as in SEGMENT1 or ACCESS0.
     */
    protected static final String LINKER_VAR_ID_LOCK = "LOCK"; //$NON-NLS-1$
    protected static final String LINKER_VAR_ID_SEGMENT = "SEGMENT"; //$NON-NLS-1$
    protected static final String LINKER_VAR_ID_MANUAL = "MANUAL"; //$NON-NLS-1$
    protected static final String LINKER_VAR_ID_ACCESS_RIGHTS = "ACCESS"; //$NON-NLS-1$
    protected static final String LINKER_VAR_ID_SEGIE = "SEGIE "; //$NON-NLS-1$
    protected static final String LINKER_VAR_ID_NMI = "NMI"; //$NON-NLS-1$

    // Linker Library Options
    private static final String PROP_KEY_INIT_LIBRARY = "initLib";//$NON-NLS-1$

    // Memory Access Configuration Options
    protected static final String DATA_KEY_SIDE_EFFECT_CONTROL = "SIDE_EFFECT_CONTROL";//$NON-NLS-1$
    /**
     * Keys for data the subclass attaches to its widgets: a linked Text that mirrors edits under
     * SIDE_EFFECT_CONTROL, and on access check boxes the option type, segment index and access bit
     * that saveCustomModifications reads back.
     */
    protected static final String DATA_KEY_SEG_TYPE = "SEGMENT_TYPE";//$NON-NLS-1$
    protected static final String DATA_KEY_SEG_INDEX = "SEGMENT_INDEX";//$NON-NLS-1$
    protected static final String DATA_KEY_ACCESS_RIGHT = "ACCESS_RIGHT";//$NON-NLS-1$

    /**
     * Flags looked up in the MemoryProperties option: "enable" sets the default of the enable
     * check box, while "lock" and "nmi" make the matching check boxes available.
     */
    private static final String PROP_KEY_DEFAULT_ENABLE_CONFIG_SETTING = "enable"; //$NON-NLS-1$
    private static final String PROP_KEY_SUPPORT_LOCK_CONFIG = "lock";//$NON-NLS-1$
    private static final String PROP_KEY_SUPPORT_NMI= "nmi";//$NON-NLS-1$

    // Memory Access rights
    protected static int READ_ACCESS = 1;
    /**
     * Bits combined into one decimal value per segment, e.g. read plus execute is 1 | 4 = 5 and
     * all four bits give 15.
     */
    protected static int WRITE_ACCESS = 2;
    protected static int EXEC_ACCESS = 4;
    protected static int PUC_ACCESS = 8;

    protected ConfigurationPropertiesPage page;
    private Composite parent;

    private IProject project;
    protected IConfiguration displayedConfiguration;
    private Device device;
    private boolean isUsingTIToolChain;
    private ProjectAttributes context;
    protected Map<String, AOption> options;

    /**
     * Filled by the subclass in createMemorySegmentControls, in the order the rows are shown; the
     * list index is the boundary number used for SEGMENT variables, and the loops that read it
     * skip null entries.
     */
    protected final List<MemorySegmentRangeControl> addressRangeControls = new ArrayList<MemorySegmentRangeControl>(50);
    /**
     * Maps each access type to its check box in creation order; keys match by identity, so lookups
     * need the MemoryAccessType objects held by the current options.
     */
    protected final Map<MemoryAccessType, Control> accessControls = new LinkedHashMap<MemoryAccessType, Control>();

    /**
     * Stored linker variable values keyed by id such as "SEGMENT1" or "ACCESS2", filled from the
     * linker defines in init and cleared when the device changes so that descriptor defaults are
     * shown.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    protected boolean enableConfig = false;
    /**
     * Set when the stored options string carries an "enabled" entry; initializeControls then keeps
     * enableConfig instead of taking the device's default.
     */
    private boolean enableConfigFromProjectSetting = false;

    private Group manualConfigGroup;
    private Group contributedArea;
    private String mode;

    // Buttons
    private Button manualConfigButton;
    private Button useLinkerCmdButton;
    private Button lockConfigButton;
    private Button enableNmiButton;

    /**
     * Text field the subclass marks as edited; updateAddressControls copies its text to the linked
     * field and resets this to null.
     */
    protected Text modifiedAddress;
    protected boolean lockConfiguration;
    protected boolean enabledNMI;

    /**
     * The allow flags come from the device properties, while lockConfiguration and enabledNMI hold
     * the user's choice; both must be true for the LOCK or NMI define to be saved.
     */
    protected boolean allowLockConfiguration;
    protected boolean allowNMI;

    /**
     * True only while initializeControls pushes state into the widgets; it is exposed to
     * subclasses, which can check it to tell programmatic changes from user edits.
     */
    protected boolean initializing = false;

    protected Msp430MemoryConfigurationPropertiesPage propertyPage;

    private Button enabledConfigButton;
    private Composite manualConfigComp;

    /**
     * Gets the name of the memory access initialization source file.
     *
     * @param id
     * @return file name in the form init_&lt;id&gt;.c
     */
    public static String MEMORY_ACCESS_SPECIAL_FILE(String id) {
        // For id "x" this yields "init_x.c".
        return "init_" + id + ".c"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The actual contribution class should return an instance of { @link Msp430MemoryConfigurationPropertiesPage }.
     */
    public abstract Msp430MemoryConfigurationPropertiesPage getPropertyPage();

    /**
     * Stores Memory Access Configuration setting in tool chain settings.
     * 
     * @param configuration
     * @param options
     */
    protected abstract void setOptions(IConfiguration configuration, String options);

    /**
     * Converts option value to String.
     *
     * @param value
     * @return string representation of the value.
     */
    protected abstract String serializeEnableFlag(boolean value);

    /**
     * Gets the AOption set for current device
     * 
     * @return Option level for Memory Access configuration.
     */
    protected abstract AOption.Type[] getOptionTypes();

    /**
     * Gets the Linker Variables
     * 
     * @return Linker variables
     */
    protected abstract Map<String, String> getLinkerVariables();

    /**
     * Gets Memory Access Options
     * 
     * @param configuration
     * @return
     */
    protected abstract String getOptons(IConfiguration configuration);

    /**
     * Create controls to allow end user to select Access properties.
     * 
     * @param type
     *            - device options type
     */
    protected abstract void createMemorySegmentControls(Composite c, AOption.Type type);

    /**
     * Gets the Init library text value for current device.
     * 
     * @return - Libray name
     */
    protected abstract String getInitLibrary();

    /**
     * Sets the libray name string for MPU
     * 
     * @param - library name
     */
    protected abstract void setInitLibrary(String initLib);

    /**
     * Loads device, tool chain flag, project attributes and project for the configuration, resets
     * mode and flags to their defaults, reloads the options and then parses the stored options
     * string; linker values are read only when such a string exists.
     */
    @Override
    public void init(ConfigurationPropertiesPage page, IConfiguration configuration) {

        this.page = page;
        this.displayedConfiguration = configuration;
        this.device = ProjectCoreUtils.getDevice(configuration);
        this.isUsingTIToolChain = ProjectCoreUtils.isUsingTIToolChain(configuration);
        this.context = ProjectAttributes.createFrom(configuration);
        this.project = configuration.getOwner().getProject();

        // Reset
        mode = USE_LINK_CMD;
        enableConfig = false;
        enableConfigFromProjectSetting = false;
        lockConfiguration = false;
        allowLockConfiguration= false;
        enabledNMI = false;
        allowNMI = false;
        this.options = loadOptions(device, getOptionTypes());
        values.clear();
        // The stored string is a ';'-separated list of name:value pairs; "enabled:true;mode:1;"
        // turns the configuration on in manual mode, while unknown names and pairs without a colon
        // are skipped.
        String stg = getOptons(configuration);
        if (stg != null) {
            for (String pair : stg.split(";")) { // name/value pair //$NON-NLS-1$
                // The limit of 2 keeps any further colons inside the value.
                String[] tokens = pair.split(":", 2); // name:value //$NON-NLS-1$
                if (tokens.length == 2) {
                    if(tokens[0].equals(OPTIONS_ENABLED)){
                        // Boolean.valueOf yields true only for "true" in any case, so any other
                        // text turns the flag off.
                        this.enableConfig = Boolean.valueOf(tokens[1]);
                        this.enableConfigFromProjectSetting = true;
                    }
                    if(tokens[0].equals(OPTIONS_MODE)){
                        this.mode = tokens[1];
                    }
                    if(tokens[0].equals(OPTIONS_LOCKED)){
                        this.lockConfiguration = Boolean.valueOf(tokens[1]);
                    }
                    if(tokens[0].equals(OPTIONS_NMI)){
                        this.enabledNMI = Boolean.valueOf(tokens[1]);
                    }
                }
            }
            this.values.putAll(loadValues(configuration, this.options));

        }
    }

    @Override
    public void initWithDefaults(ConfigurationPropertiesPage page, IConfiguration configuration) {
        // Reloads the device and option descriptors but reads no stored settings, so values stays
        // empty and initializeControls falls back to descriptor defaults; mode and flag fields
        // keep whatever they held before.
        this.page = page;
        this.displayedConfiguration = configuration;
        this.device = ProjectCoreUtils.getDevice(configuration);
        this.context = ProjectAttributes.createFrom(configuration);
        this.options = loadOptions(device, getOptionTypes());
        values.clear();
        // The page creates the controls anew, and the subclass's control creation adds to these.
        addressRangeControls.clear();
        accessControls.clear();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void forgetInitialValues_deviceSpecific() {
    }

    @Override
    public void forgetInitialValues_toolChainSpecific() {
    }

    @Override
    public String getErrorMessage() {
        // Messages come from the injected page, which validateAddressesControls updates; before
        // contributeControls creates that page there is none and null is returned.
        if(propertyPage != null){
            return this.propertyPage.getErrorMessage();
        }
        return null;
    }

    @Override
    public String getWarningMessage() {
        if(propertyPage != null){
            return this.propertyPage.getWarningMessage();
        }
        return null;
    }

    @Override
    public String getInfoMessage() {
        return null;
    }

    @Override
    public void contributeControls(Composite parent) {
        // parent is kept so updatePage can rebuild the section into it later.
        this.parent = parent;

        // A page injected by an earlier call is removed first, so repeated calls leave at most one
        // injected page.
        if(propertyPage != null){
            page.removeInjectedPage(propertyPage);
            propertyPage = null;
        }

        // Without the TI tool chain or device options no widgets are created; initializeControls
        // checks the same condition before touching the buttons.
        if (!isUsingTIToolChain || options == null || options.isEmpty()) {
            return;
        }

        // Create vendor specific page
        propertyPage = getPropertyPage();
        page.addInjectedPage(this.propertyPage);

        // Every widget of the section lives inside contributedArea, so updatePage can drop them
        // all with a single dispose.
        contributedArea = new Group(propertyPage.getControl(), SWT.NONE);
        contributedArea.setLayout(new GridLayout());
        contributedArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        contributedArea.setText(ProjectUIMessages.msp430_MemoryAccess_Title);

        // Enable Configuration Choice
        enabledConfigButton = new Button(contributedArea, SWT.CHECK);
        // The page type string picks IPE or MPU labels; the same comparison chooses the tooltip
        // and the column count below.
        enabledConfigButton.setText(propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type) ?
                ProjectUIMessages.msp430_MemoryAccess_enable_button_ipe: ProjectUIMessages.msp430_MemoryAccess_enable_button_mpu);
        enabledConfigButton.setSelection(false);

        //Empty space
        CommonUIUtil.createSpace(contributedArea);

         // Use Linker Command File Solution
        useLinkerCmdButton = new Button(contributedArea, SWT.RADIO);
        useLinkerCmdButton.setText(propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type) ?
                ProjectUIMessages.msp430_MemoryAccess_useLinkerCmdFile_button_ipe: ProjectUIMessages.msp430_MemoryAccess_useLinkerCmdFile_button_mpu);
        useLinkerCmdButton.setSelection(true);
        if (propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type)) {
            useLinkerCmdButton.setToolTipText(ProjectUIMessages.msp430_MemoryAccess_useLinkerCmdFile_button_tooltip_ipe);
        }

        // Manual Solution
        manualConfigButton = new Button(contributedArea, SWT.RADIO);
        manualConfigButton.setText(ProjectUIMessages.msp430_MemoryAccess_manualConfig_button);
        manualConfigButton.setSelection(false);

        manualConfigComp = new Composite(contributedArea, SWT.NONE);
        GridLayout tableCompLayout  = new GridLayout();
        // The left margin indents the manual group beneath its radio button.
        tableCompLayout.marginLeft = 18;
        tableCompLayout.marginHeight = 0;
        tableCompLayout.marginTop = 0;
        tableCompLayout.marginRight = 0;
        tableCompLayout.marginWidth = 0;
        tableCompLayout.marginBottom = 0;
        tableCompLayout.horizontalSpacing = 0;
        manualConfigComp.setLayout(tableCompLayout);
        // Its grid has two columns on IPE pages and three otherwise, matching the rows the
        // subclass adds.
        manualConfigGroup = new Group(manualConfigComp, SWT.NONE);

        // Manual Configuration Device dependent part of the UI
        GridLayout tableCompGroupLayout = new GridLayout(propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type) ?
                2 : 3, false);
        tableCompGroupLayout.horizontalSpacing = 10;
        tableCompGroupLayout.verticalSpacing = 0;
        manualConfigGroup.setLayout(tableCompGroupLayout);
        manualConfigGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // The subclass adds its rows for each type here, appending to addressRangeControls and
        // accessControls, which updatePage and initWithDefaults clear beforehand.
        for (AOption.Type type : getOptionTypes()) {
            createMemorySegmentControls(manualConfigGroup, type);
        }

        // Lock Configuration Check box
        lockConfigButton = new Button(contributedArea, SWT.CHECK);
        lockConfigButton.setText(ProjectUIMessages.msp430_MemoryAccess_lockConfig_button);
        lockConfigButton.setSelection(false);

        // Enable NMI Check box
        enableNmiButton = new Button(contributedArea, SWT.CHECK);
        enableNmiButton.setText(ProjectUIMessages.msp430_MemoryAccess_nmi_button);
        enableNmiButton.setSelection(false);

        // Enable check box: toggles the solution buttons, enables the manual rows only when manual
        // mode is also selected (the & on booleans evaluates both sides and gives the same result
        // as &&), and then either clears the error or validates the addresses.
        enabledConfigButton.addSelectionListener(new SelectionListener() {

            public void widgetSelected(SelectionEvent arg0) {
                handleSelection();
            }

            public void widgetDefaultSelected(SelectionEvent arg0) {
                handleSelection();
            }

            private void handleSelection() {
                setMemoryOptionsEnablement(enabledConfigButton.getSelection());
                enableConfig = enabledConfigButton.getSelection();
                // Activate Manual Configuration Group if required
                setUIControlEnabledRecursive(manualConfigComp,
                        enabledConfigButton.getSelection() & manualConfigButton.getSelection());

                // Turning the configuration off clears any range error, since the ranges are then
                // not saved.
                if(!enableConfig){
                    propertyPage.setErrorMessage(null);
                    propertyPage.synchronize();

                }else{
                    validateAddressesControls();
                }

            }

        });

        // Linker command radio: sets mode "0", disables lock and NMI and clears range errors. The
        // manual group's enablement reads manualConfigButton instead of assuming its state, so it
        // comes out right whichever radio fired the event.
        useLinkerCmdButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent arg0) {
                handleSelection();

            }

            public void widgetSelected(SelectionEvent arg0) {
                handleSelection();

            }

            private void handleSelection() {
                // Activate Manual Configuration Group if required
                setUIControlEnabledRecursive(manualConfigComp,
                        manualConfigButton.getSelection());
                mode = USE_LINK_CMD;
                lockConfigButton.setEnabled(false);
                enableNmiButton.setEnabled(false);
                propertyPage.setErrorMessage(null);
                propertyPage.synchronize();
            }
        });

        manualConfigButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent arg0) {
                handleSelection();

            }

            public void widgetSelected(SelectionEvent arg0) {
                handleSelection();

            }

            // Manual radio: sets mode "1", validates the ranges and makes lock and NMI available
            // only when the device allows them.
            private void handleSelection() {
                // Activate Manual Configuration Group if required
                setUIControlEnabledRecursive(manualConfigComp,
                        manualConfigButton.getSelection());
                mode = USER_DEFINED;
                validateAddressesControls();
                lockConfigButton.setEnabled(allowLockConfiguration && manualConfigButton.getSelection());
                enableNmiButton.setEnabled(allowNMI && manualConfigButton.getSelection());
            }
        });

        lockConfigButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent arg0) {
                handleSelection();

            }

            public void widgetSelected(SelectionEvent arg0) {
                handleSelection();

            }

            // Only the field changes here; the LOCK define is written at save time.
            private void handleSelection() {
                lockConfiguration = lockConfigButton.getSelection();
            }
        });

        enableNmiButton.addSelectionListener(new SelectionListener() {

            public void widgetDefaultSelected(SelectionEvent arg0) {
                handleSelection();

            }

            public void widgetSelected(SelectionEvent arg0) {
                handleSelection();

            }

            private void handleSelection() {
                enabledNMI = enableNmiButton.getSelection();
            }
        });

        // Turn off UI elements depending on the mode
        setMemoryOptionsEnablement(enabledConfigButton.getSelection());
        // With the enable box still unchecked at this point, the manual group starts disabled
        // until initializeControls applies the stored state.
        setUIControlEnabledRecursive(manualConfigComp,
                enabledConfigButton.getSelection() & manualConfigButton.getSelection());
    }

    /**
     * Enable or disable Memory Access Configuration Controls
     * @param enabled true if controls are to be enabled
     */
    private void setMemoryAccessControlsEnablement (boolean enabled){
        // Enables or disables every access check box and both address fields of each range,
        // skipping null entries and absent end fields.
        for (final Control control : accessControls.values()) {
            control.setEnabled(enabled);
        }

        for(final MemorySegmentRangeControl segRange : addressRangeControls) {
            if(segRange != null) {
                if(segRange.start != null) {
                    segRange.start.setEnabled(enabled);
                }
                if(segRange.end != null) {
                    segRange.end.setEnabled(enabled);
                }
            }
        }
    }

    /**
     * Enable or disable memory configuration solution controls.
     * @param enabled true if controls are to be enabled
     */
    private void setMemoryOptionsEnablement(boolean enabled) {
        // Lock and NMI need the configuration enabled, device support and manual mode all at once.
        useLinkerCmdButton.setEnabled(enabled);
        manualConfigButton.setEnabled(enabled);
        lockConfigButton.setEnabled(enabled && allowLockConfiguration && mode.equals(USER_DEFINED));
        enableNmiButton.setEnabled(enabled && allowNMI && mode.equals(USER_DEFINED));
    }

    /**
     * Depth-first: leaf controls are set first, then each composite itself, so nested groups end
     * up in the same state.
     */
    private void setUIControlEnabledRecursive(Composite comp, boolean enabled) {
        for (Control control : comp.getChildren()) {
            if (control instanceof Composite) {
                setUIControlEnabledRecursive((Composite) control, enabled);
            } else {
                control.setEnabled(enabled);
            }
        }
        comp.setEnabled(enabled);
    }

    /**
     * Rounds a decoded address to the nearest multiple of 1024 and rewrites it in hex: "0x1300" is
     * 4864, and 4864/1024 = 4.75 rounds to 5, giving "0x1400"; halfway values round up, so 0x600
     * becomes "0x800". Aligned, empty or undecodable text is left as it is.
     */
    protected void roundToBoundary(Text address){
        String addressString = address.getText();
        if(!addressString.isEmpty()) {
            try {
                // Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal; intValue
                // keeps the low 32 bits.
                int addressValue = Long.decode(addressString).intValue();
                if(addressValue % 1024 != 0){
                    addressValue = (int) Math.round(addressValue / (double)1024) * 1024;
                    address.setText("0x"+Long.toHexString(addressValue));//$NON-NLS-1$
                }
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }
    }

    /**
     * Mirrors the last edited address into its linked field, clears the marker so the copy happens
     * once per edit, and revalidates.
     */
    protected void updateAddressControls() {
        if(modifiedAddress != null) {
            Object data = modifiedAddress.getData(DATA_KEY_SIDE_EFFECT_CONTROL);
            if(data instanceof Text) {
                ((Text)data).setText(modifiedAddress.getText());
            }
            modifiedAddress = null;
            validateAddressesControls();
        }
    }

    /**
     * Checks address ranges only in enabled manual mode and shows the outcome as the page error. A
     * control with an end field forms a range on its own; a start-only control is remembered and
     * becomes the start of the range whose end is the next start-only control, e.g. starts
     * "0x4400" then "0x8000" check that 0x4400 is not above 0x8000.
     */
    private void validateAddressesControls() {
        if (enableConfig && !useLinkerCmdButton.getSelection()) {
            boolean invalid = false;
            String prevStartAddrString = null;
            for (int i = 0; i < addressRangeControls.size(); i++) {
                MemorySegmentRangeControl control = addressRangeControls.get(i);
                if (control != null) {
                    String endAddrString = null;
                    String startAddrString = control.start.getText();
                    if (control.end == null) {
                        if (prevStartAddrString == null) {
                            // for segments we will check start / end when we get next block start
                            prevStartAddrString = startAddrString;
                            // The first boundary has no end yet, so it is checked when the next
                            // one arrives.
                            continue;
                        } else {
                            endAddrString = startAddrString;
                            startAddrString = prevStartAddrString;
                        }
                    } else {
                        endAddrString = control.end.getText();
                    }
                    try {
                        int startAddress = Long.decode(startAddrString).intValue();
                        int endAddress = Long.decode(endAddrString).intValue();
                        // Values that decode beyond 0x7FFFFFFF turn negative through intValue and
                        // so also count as invalid.
                        if (startAddress < 0 || endAddress < 0 || endAddress < startAddress) {
                            invalid = true;
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // Empty or non-numeric text makes Long.decode throw; the loop keeps going
                        // but the result stays invalid.
                        invalid = true;
                    }
                    prevStartAddrString = startAddrString;
                }
            }
            // Report validation result
            if(invalid) {
                propertyPage.setErrorMessage(ProjectUIMessages.msp430_MemoryAccess_error_invalidRange);
            }else {
                propertyPage.setErrorMessage(null);
            }
            // synchronize runs after either outcome so the page reflects the new message state.
            propertyPage.synchronize();
        }
    }

    /**
     * Pushes loaded state into the widgets in options order: segment lists fill addresses and
     * access check boxes, and the properties option sets lock and NMI support, the enable default
     * and the init library. Enablement and range validation follow once all options are applied.
     */
    @Override
    public void initializeControls() {

        if (!isUsingTIToolChain || options == null || options.isEmpty()) {
            return;
        }

        // Set state machine variable
        initializing = true;

        // Initialize
        lockConfigButton.setSelection(lockConfiguration);
        enableNmiButton.setSelection(enabledNMI);
        enabledConfigButton.setSelection(enableConfig);
        // Any mode other than "1" selects the linker command file solution.
        useLinkerCmdButton.setSelection(!mode.equals(USER_DEFINED));
        manualConfigButton.setSelection(mode.equals(USER_DEFINED));

        // Options are in specific order: TYPES
        for (AOption option : options.values()) {
            switch (option.type) {

            case MPU_MEMORYSEGMENTS:
            case IPE_MEMORYSEGMENTS:
            case MPU_INFOMEMORYLIST:
            case IPE_INFOMEMORYLIST: {

                // Init Addresses
                initAddressControls(option.type);

                // The casts hold because loadOptions builds a SegmentListOption with
                // MemorySegmentParam values for these four types.
                Collection<Value> segmentValues = ((SegmentListOption) option).segments.values();
                Iterator<Value> iterator = segmentValues.iterator();
                int segIndex = 0;
                while (iterator.hasNext()) {
                    Value value = iterator.next();
                    Collection<MemoryAccessType> accessValues = ((MemorySegmentParam) value.param).accessTypes.values();
                    Iterator<MemoryAccessType> iter = accessValues.iterator();
                    // Segment lists use ACCESS1, ACCESS2 and so on by position, while every info
                    // list segment reads ACCESS0.
                    String accessRightVariableId = LINKER_VAR_ID_ACCESS_RIGHTS;
                    if (option.type.equals(AOption.Type.MPU_MEMORYSEGMENTS)
                            || option.type.equals(AOption.Type.IPE_MEMORYSEGMENTS)) {
                        accessRightVariableId = accessRightVariableId + (segIndex + 1);
                    }else if (option.type.equals(AOption.Type.MPU_INFOMEMORYLIST)
                            || option.type.equals(AOption.Type.IPE_INFOMEMORYLIST)) {
                        accessRightVariableId = accessRightVariableId + 0;
                    }
                    String accessValueString = values.get(accessRightVariableId);
                    int i = 0;
                    while (iter.hasNext()) {
                        final MemoryAccessType accessType = iter.next();
                        boolean checked = false;
                        // Without a stored value the descriptor's default marks decide.
                        if (accessValueString == null) {
                            checked = accessType.defaultAccess;
                        } else {
                            checked = false;
                            int accessRight = READ_ACCESS;
                            // The position in the access type list picks the bit: 0 read, 1 write,
                            // 2 execute, 3 PUC, and later positions read. With stored "5" and
                            // three types, read (5 & 1) and execute (5 & 4) are checked while
                            // write (5 & 2 = 0) is not.
                            switch(i){
                                case 0: accessRight = READ_ACCESS;
                                break;
                                case 1: accessRight = WRITE_ACCESS;
                                break;
                                case 2: accessRight = EXEC_ACCESS;
                                break;
                                case 3: accessRight = PUC_ACCESS;
                                break;
                                default:
                                break;
                            }
                            // With one access type, stored "8" checks it and "7" leaves it clear.
                            if(accessValues.size() == 1) {
                                // a single access type only controls the PUC access right
                                accessRight = PUC_ACCESS;
                            }
                            checked = (Integer.valueOf(accessValueString) & accessRight) != 0;
                        }
                        initializeAccessControls(accessType, checked);
                        i++;
                    }
                    segIndex++;
                }
                break;
            }

            case MPU_PROPERTIES:
            case IPE_PROPERTIES:
            {
                // Lock and NMI support depend only on whether the keys are present in the
                // properties.
                allowLockConfiguration = ((MemoryProperties) option).containProperty(PROP_KEY_SUPPORT_LOCK_CONFIG);
                allowNMI = ((MemoryProperties) option).containProperty(PROP_KEY_SUPPORT_NMI);
                lockConfigButton.setEnabled(allowLockConfiguration);
                enableNmiButton.setEnabled(allowNMI);
                // Don't change the result of UI selection for the default settings.
                if(!enableConfigFromProjectSetting) {
                    // Without a stored "enabled" entry, the device's "enable" flag becomes the
                    // initial state.
                    enableConfig =  ((MemoryProperties) option).containProperty(PROP_KEY_DEFAULT_ENABLE_CONFIG_SETTING);
                }
                enabledConfigButton.setSelection(enableConfig);

                Object library =  ((MemoryProperties) option).getProperty(PROP_KEY_INIT_LIBRARY);
                // Only a value given as initLib=name reaches the subclass; a bare "initLib" key
                // stores null and is skipped.
                if(library instanceof String) {
                    setInitLibrary((String)library);
                }
                break;
            }

            default:
                // The following types are not yet supported by the GUI.
            }
        }

        // Turn off UI elements depending on the modes and state
        setMemoryOptionsEnablement(enableConfig);
        // Manual rows and access controls are enabled only when the configuration is on and the
        // mode is "1".
        setUIControlEnabledRecursive(manualConfigComp,
                enableConfig && mode.equals(USER_DEFINED));
        // Fix Memory Access Controls
        setMemoryAccessControlsEnablement(enableConfig && mode.equals(USER_DEFINED));

        // Verify address controls
        validateAddressesControls();

        // Reset state machine variable
        initializing = false;
    }

    /**
     * Fills boundary fields for memory segment types when rows exist. One row takes SEGMENT1 as
     * its start and SEGMENT2 as its end; with several rows, row i from 1 on takes SEGMENT<i>, row
     * 0 is left as created, and each filled value is mirrored into the linked field. Stored values
     * take precedence over descriptor defaults.
     */
    private void initAddressControls( AOption.Type type) {

        if ((type.equals(AOption.Type.IPE_MEMORYSEGMENTS)||
                type.equals(AOption.Type.MPU_MEMORYSEGMENTS))&& addressRangeControls.size() > 0) {

            if(addressRangeControls.size() == 1){
                String start = values.get(LINKER_VAR_ID_SEGMENT+1);
                String end = values.get(LINKER_VAR_ID_SEGMENT+2);
                MemorySegmentRangeControl addressControls = addressRangeControls.get(0);
                // Descriptor start and end serve as defaults; the subclass's single row needs both
                // fields for this branch.
                addressControls.start.setText(start != null ? start : ((MemorySegmentParam) addressControls.segment.param ).start);
                addressControls.end.setText(end != null ? end :((MemorySegmentParam) addressControls.segment.param ).end);
            }

            else {
                for(int i = 0; i < addressRangeControls.size(); i++) {
                    if(i > 0) {
                        String border = values.get(LINKER_VAR_ID_SEGMENT + i);
                        MemorySegmentRangeControl addressControls = addressRangeControls.get(i);
                        if(addressControls != null){
                            Text addressField = addressControls.start;
                            String addressString = (border!= null ? border : ((MemorySegmentParam) addressControls.segment.param ).start);
                            addressField.setText(addressString);
                            Object controlToUpdate = addressField.getData(DATA_KEY_SIDE_EFFECT_CONTROL);
                            if(controlToUpdate instanceof Text) {
                                ((Text)controlToUpdate).setText(addressString);
                            }
                            if(i == addressRangeControls.size() - 1) {
                                addressField = addressControls.end;
                            }
                        }
                    }
                }
            }
        }
    }

    private void initializeAccessControls(MemoryAccessType accessType, boolean checked) {

        // Lookup is by identity; access types without a registered check box are skipped.
        Button button = (Button) accessControls.get(accessType);
        if (button == null) {
            return;
        }
        button.setSelection(checked);
    }

    /**
     * Compares the page's current attributes with the held ones: a device change reloads options
     * and rebuilds, while a tool chain change only rebuilds. When both change, only the device
     * branch runs.
     */
    @Override
    public void handleChange(String property) {
        // Check current info and possibly recreate the page
        ProjectAttributes context = page.getProjectAttributes();
        if (context == null) {
            return;
        }
        this.context = context;

        // Devices are compared by reference, so a change is seen when getInstance returns a
        // different object.
        Device device = Device.getInstance(context.deviceId);
        boolean isUsingTIToolChain = (context.toolChain == ICommonTypes.ToolChain.TI);

        if (this.device != device) {
            this.device = device;
            onDeviceChanged();
        } else if (this.isUsingTIToolChain != isUsingTIToolChain) {
            this.isUsingTIToolChain = isUsingTIToolChain;
            onToolChainChange();
        }
    }

    private void onDeviceChanged() {
        this.options = loadOptions(device, getOptionTypes());
        // Stored values belong to the old device, so clearing them makes the new device's defaults
        // show.
        values.clear();
        updatePage();
    }

    private void onToolChainChange() {
        updatePage();
    }

    private void updatePage() {
        // The lists are cleared before rebuilding because the subclass appends to them during
        // contributeControls.
        addressRangeControls.clear();
        accessControls.clear();
        if (contributedArea != null) {
            contributedArea.dispose();
            contributedArea = null;
        }
        contributeControls(parent);
        initializeControls();
        CommonUIUtil.repack(parent);
    }

    /**
     * Get current Memory Access Configuration option set-up
     * 
     * @param configuration
     * @param options
     * @return
     */
    private Map<String, String> loadValues(IConfiguration configuration, Map<String, AOption> options) {
        // Reads the linker's --define option and keeps the entries that getLinkerVariableId maps
        // to a SEGMENT or ACCESS id, e.g. a define "<segment name>2=0x8000" becomes SEGMENT2
        // mapped to "0x8000". Returns an empty map when there are no options or no linker tool.
        if (options == null) {
            return Collections.emptyMap();
        }

        ITool tool = ProjectCoreUtils.getLinkerTool(configuration.getToolChain());
        if (tool == null) {
            return Collections.emptyMap();
        }

        Map<String, String> values = new LinkedHashMap<String, String>();

        ToolArgumentParser parser = new ToolArgumentParser(LINKER_OPT_DEFINE, tool);
        IOption option = parser.parseAll().get(0).getOption();
        if (option != null) {
            Object optionValue = option.getValue();
            try {
                // Only a non-empty preprocessor-symbol list is read; a BuildException from the
                // option leaves the map as collected so far.
                if (option.getValueType() == IOption.PREPROCESSOR_SYMBOLS && !((List<String>) optionValue).isEmpty()) {
                    for (String value : ((List<String>) optionValue)) {
                        // A define without "=" is stored with a null value.
                        String[] pair = value.split("="); //$NON-NLS-1$
                        String id = getLinkerVariableId(pair[0]);
                        if (id != null && (id.startsWith(LINKER_VAR_ID_ACCESS_RIGHTS) || id.startsWith(LINKER_VAR_ID_SEGMENT))) {
                            values.put(id, pair.length < 2 ? null : pair[1]);
                        }
                    }
                }
            } catch (BuildException e) {
                // Ignore
            }
        }

        return values;
    }

    @Override
    public void handleSideEffect(String type, Object... args) {
        // does nothing
    }

    /**
     * Reads the device's descriptor, splits it on ';' and keeps the options that
     * parseAccessManagementOptionString accepts, keyed by type name in descriptor order. A
     * repeated type replaces the earlier option but keeps its position. Returns null without a
     * device or descriptor, and possibly an empty map.
     */
    private static Map<String, AOption> loadOptions(Device device, AOption.Type[] types) {
        if (device == null) {
            return null;
        }

        String optionListString = device.getStringProperty("AccessManagementOptions"); //$NON-NLS-1$
        if (optionListString == null) {
            return null;
        }

        Map<String, AOption> options = new LinkedHashMap<String, AOption>();
        for (String optionString : optionListString.split("\\s*;\\s*")) { //$NON-NLS-1$
            AOption option = parseAccessManagementOptionString(optionString, types);
            if (option != null) {
                options.put(option.id, option);
            }
        }
        return options;
    }

    private static AOption parseAccessManagementOptionString(String s, AOption.Type[] types) {
        if (s == null) {
            return null;
        }

        try {
            List<AOption.Type> typeList = Arrays.asList(types);
            int i_braceOpen = s.indexOf('(');
            // The closing parenthesis is searched after the opening one, so the body ends at the
            // first ')' following '('.
            int i_braceClose = s.indexOf(')', i_braceOpen + 1);
            if (i_braceOpen < 0 || i_braceClose < 0) {
                return null;
            }

            AOption.Type type = AOption.Type.valueOf(s.substring(0, i_braceOpen).toUpperCase(Locale.ENGLISH));
            String typeString = s.substring(i_braceOpen + 1, i_braceClose);
            // Types the subclass did not request through getOptionTypes are dropped.
            if (!typeList.contains(type)) {
                return null;
            }

            switch (type) {

            case MPU_MEMORYSEGMENTS:
            case IPE_MEMORYSEGMENTS:
            case MPU_INFOMEMORYLIST:
            case IPE_INFOMEMORYLIST: {

                Map<String, Value> segments = new LinkedHashMap<String, Value>();
                String[] memorySegments = typeString.split("\\s*,\\s*"); //$NON-NLS-1$
                for (int i = 0; i < memorySegments.length; i++) {

                    String memorySegment = memorySegments[i];
                    int i_curlyBraceOpen = memorySegment.indexOf('{');
                    // Items lacking a {...} parameter block are skipped.
                    int i_curlyBraceClose = memorySegment.indexOf('}', i_curlyBraceOpen + 1);
                    if (i_curlyBraceOpen < 0 || i_curlyBraceClose < 0) {
                        continue;
                    }
                    String[] segmentIdAndName = parseId(memorySegment.substring(0, i_curlyBraceOpen));
                    String segmentId = segmentIdAndName[0];
                    String segName = segmentIdAndName[1];
                    AParam param = parseParamListString(type.name(), segmentId, memorySegment.substring(i_curlyBraceOpen + 1, i_curlyBraceClose));

                    if (param != null) {
                        segments.put(segmentId, new Value(segmentId, segName, param));
                    }
                }
                // A segment list with no usable items is dropped.
                if (segments.isEmpty()) {
                    return null;
                }
                // The raw body becomes the option name, with ':' appended by AOption.
                return new SegmentListOption(type.name(), typeString, segments);

            }

            case MPU_PROPERTIES:
            case IPE_PROPERTIES:
            {

                List<String> properties = new ArrayList<String>();
                // "enable:lock:initLib=x" yields the tokens enable, lock and initLib=x, which
                // MemoryProperties splits further.
                String[] tokens = typeString.split("\\s*:\\s*"); //$NON-NLS-1$
                if(tokens.length > 0){
                    properties = Arrays.asList(tokens);
                }
                return new MemoryProperties(type.name(),typeString,properties);
            }

            default:
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the parameter block on '@' into key=value pairs named start, end, access and default;
     * other keys are ignored. Access values are ':'-separated name[command] items kept in order,
     * and the first of a repeated name wins. Default names only mark access types already listed,
     * so "default" has to come after "access" in the block.
     */
    private static MemorySegmentParam parseParamListString(String type, String segment, String s) {
        Map<String, MemoryAccessType> accessTypeList = new LinkedHashMap<String, MemoryAccessType>();
        String start = null;
        String end = null;
        for (String paramString : s.split("\\s*\\@\\s*")) { //$NON-NLS-1$
            String[] paramTokens = paramString.split("\\s*=\\s*", 2); //$NON-NLS-1$
            if (paramTokens.length == 2) {
                if (paramTokens[0].equals("start")) { //$NON-NLS-1$
                    start = paramTokens[1];
                } else if (paramTokens[0].equals("end")) { //$NON-NLS-1$
                    end = paramTokens[1];
                } else if (paramTokens[0].equals("access")) { //$NON-NLS-1$
                    String[] accessTypes = paramTokens[1].split("\\s*\\:\\s*");//$NON-NLS-1$
                    if(accessTypes != null && accessTypes.length > 0){
                        for(int i =0; i<accessTypes.length ; i++){
                            String accessType = accessTypes[i];
                            String[] accessTypeAndCmd = parseId(accessType);
                            String accessTypeName = accessTypeAndCmd[0];
                            String accessCmd = accessTypeAndCmd[1];
                            if(!accessTypeList.containsKey(accessTypeName)) {
                                // The suffix uses the item's position in the access list, e.g. the
                                // second item of segment s1 in MPU_MEMORYSEGMENTS gets
                                // "MPU_MEMORYSEGMENTS_s1_access1".
                                String accessId = formatAccessId(type,segment,"access"+i);//$NON-NLS-1$
                                MemoryAccessType memAccess = new MemoryAccessType(accessId,accessTypeName,accessCmd);
                                accessTypeList.put(accessTypeName, memAccess);
                            }
                        }

                    }
                } else if (paramTokens[0].equals("default")) { //$NON-NLS-1$
                    String[] defaultAccessTypes = paramTokens[1].split("\\s*\\:\\s*");//$NON-NLS-1$
                    if(defaultAccessTypes != null && defaultAccessTypes.length > 0){
                        for(int i =0; i<defaultAccessTypes.length ; i++){
                            String accessType = defaultAccessTypes[i];
                            MemoryAccessType memoryAccessType = accessTypeList.get(accessType);
                            if (memoryAccessType != null) {
                                memoryAccessType.setDefault(true);
                            }
                        }

                    }
                }
            }
        }
        return new MemorySegmentParam(start, end,accessTypeList);
    }

    private static String formatAccessId(String type,String segment,String accessId){
        StringBuilder b = new StringBuilder();
        b.append(type);
        b.append(SEPARATOR);
        b.append(segment);
        b.append(SEPARATOR);
        b.append(accessId);
        return b.toString();
    }

    /**
     * Splits "name[label]" into name and label, so "R[r]" gives {"R", "r"}; text not ending in ']'
     * is returned twice, so "R" gives {"R", "R"}.
     */
    private static String[] parseId(String s) {
        if (s.matches(".*\\[.*\\]")) { //$NON-NLS-1$
            int i_bracketOpen = s.indexOf('[');
            int i_bracketClose = s.indexOf(']', i_bracketOpen + 1);
            return new String[] { s.substring(0, i_bracketOpen), s.substring(i_bracketOpen + 1, i_bracketClose) };
        } else {
            return new String[] { s, s };
        }
    }

    @Override
    public boolean areAllModificationsTrivial() {
        return true;
    }

    @Override
    public boolean saveTrivialModifications() {
        return true;
    }

    /**
     * Nothing is saved until a page has been injected. The linker and compiler tools get the same
     * define and library rewrite, then the subclass stores the options string: "enabled:false;"
     * when off, or e.g. "enabled:true;lock:true;NMI:false;mode:1;" when on.
     */
    @Override
    public void saveCustomModifications() {

        if (this.propertyPage == null) {
            return;
        }

        saveCustomModifications(ProjectCoreUtils.getLinkerTool(this.displayedConfiguration.getToolChain()));
        saveCustomModifications(ProjectCoreUtils.getTICompilerTool(this.displayedConfiguration.getToolChain()));
        String optionString = OPTIONS_ENABLED + ":" + Boolean.valueOf((this.propertyPage != null && enableConfig)).toString()+";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (this.propertyPage != null && enableConfig) {
            optionString += OPTIONS_LOCKED + ":" + Boolean.valueOf(this.lockConfiguration).toString()+";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            optionString += OPTIONS_NMI + ":" + Boolean.valueOf(this.enabledNMI).toString()+";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            optionString += OPTIONS_MODE + ":" + mode + ";"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        setOptions(this.displayedConfiguration, optionString);
    }

    /**
     * Rebuilds the tool's --define list: entries not recognized as memory variables are kept,
     * then, when enabled, ENABLE, LOCK and NMI as allowed and chosen, and in manual mode MANUAL,
     * segment boundaries, per-segment access rights and SEGIE when no PUC bit is set. The library
     * list is rewritten afterwards for the init library.
     */
    private void saveCustomModifications(ITool tool) {

        if (tool == null) {
            return;
        }

        ToolArgumentParser parser = new ToolArgumentParser(LINKER_OPT_DEFINE, tool);
        List<String> newBuildOption = new ArrayList<String>();
        IOption option = parser.parseAll().get(0).getOption();

        try {
            if (option != null) {
                int type = option.getValueType();
                Object optionValue = option.getValue();
                if (type == IOption.PREPROCESSOR_SYMBOLS && !((List<String>) optionValue).isEmpty()) {
                    for (String optValue : (List<String>) optionValue) {
                        String pair[] = optValue.split("="); //$NON-NLS-1$
                        String id = getLinkerVariableId(pair[0]);
                        // Recognized variables are dropped here so old values do not survive; the
                        // current ones are added again below.
                        if (id == null) {
                            newBuildOption.add(optValue);
                        }
                    }
                }
            }
        } catch (BuildException e) {
            // Ignore
        }

        // Without an injected page, or with the configuration off, only the kept unrelated defines
        // are written back, which removes every memory variable.
        if (this.propertyPage != null && enableConfig) {
            newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_ENABLE));
            if(allowLockConfiguration && lockConfiguration) {
                newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_LOCK));
            }
            if(allowNMI &&  enabledNMI ) {
                newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_NMI));
            }

            if (mode.equals(USER_DEFINED)) {
                // Save manual configuration
                newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_MANUAL));
                // Boundary naming mirrors initAddressControls: with several rows, row i's start is
                // written with suffix i from 1, so three rows give suffixes 1 and 2; a single row
                // writes its start with suffix 1 and its end with suffix 2.
                if(addressRangeControls.size() != 1) {
                    for (int i = 1; i < addressRangeControls.size(); i++) {
                        MemorySegmentRangeControl addressControls = addressRangeControls.get(i);
                        newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_SEGMENT) + (i) + "=" +  // //$NON-NLS-1$
                                addressControls.start.getText());
                    }
                }else {
                    MemorySegmentRangeControl addressControls = addressRangeControls.get(0);
                    newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_SEGMENT) + 1 + "=" +  // //$NON-NLS-1$
                            addressControls.start.getText());
                    newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_SEGMENT) + 2 + "=" +  // //$NON-NLS-1$
                            addressControls.end.getText());

                }


                Integer[] memorySegAccessRights = null;
                Integer[] infoAccessRights = null;
                AOption.Type type = null;

                // Arrays are sized by the number of segments of each list type and start at 0, one
                // for memory segments and one for info lists.
                for (AOption.Type t : getOptionTypes()) {
                    /*
                     * Create arrays of size equal to number of segments
                     * to keep track of access rights
                     */
                    if (!t.equals(AOption.Type.IPE_PROPERTIES)
                        && !t.equals(AOption.Type.MPU_PROPERTIES)){
                        AOption opt = options.get(t.name());
                        int size = 0;
                        if (opt instanceof SegmentListOption) {
                            SegmentListOption segOpt = (SegmentListOption)opt;
                            size = segOpt.segments.values().size();
                        }
                        if (size > 0) {
                            if (!t.equals(AOption.Type.IPE_MEMORYSEGMENTS)
                            &&!t.equals(AOption.Type.MPU_MEMORYSEGMENTS)) {
                                infoAccessRights = new Integer[size];
                                for (int i = 0; i < infoAccessRights.length; i++) {
                                    infoAccessRights[i] = 0;
                                }
                            } else {
                                memorySegAccessRights = new Integer[size];
                                for (int i = 0; i < memorySegAccessRights.length; i++) {
                                    memorySegAccessRights[i] = 0;
                                }
                            }
                        }
                    }
                }

                // Each checked box ORs its bit into the entry for its segment index, e.g. read and
                // execute on segment index 1 give 1 | 4 = 5, later saved as the access variable
                // with suffix 2 and value 5.
                for(Map.Entry<MemoryAccessType, Control> e : accessControls.entrySet()) {
                    Button button = (Button)e.getValue();
                    if(button.getSelection()) {
                        int right = (Integer)button.getData(DATA_KEY_ACCESS_RIGHT);
                        int index = (Integer)button.getData(DATA_KEY_SEG_INDEX);
                        type = (AOption.Type)button.getData(DATA_KEY_SEG_TYPE);
                        if (!type.equals(AOption.Type.IPE_MEMORYSEGMENTS)
                                && !type.equals(AOption.Type.MPU_MEMORYSEGMENTS)) {
                            if(infoAccessRights != null && index < infoAccessRights.length){
                                infoAccessRights[index] = infoAccessRights[index] == null ? right : infoAccessRights[index] | right;
                            }
                        } else {
                            if(memorySegAccessRights != null && index < memorySegAccessRights.length){
                                memorySegAccessRights[index] = memorySegAccessRights[index] == null ? right : memorySegAccessRights[index] | right;
                            }
                        }
                    }
                }

                boolean pucSet = false;

                // Memory segments are written with suffixes 1 to n, while every info list entry is
                // written with suffix 0.
                if(memorySegAccessRights != null && memorySegAccessRights.length > 0){
                    for(int i=0;i<memorySegAccessRights.length;i++){
                        pucSet |= (memorySegAccessRights[i] & PUC_ACCESS) > 0 ;
                        String variableName = getLinkerVariable(LINKER_VAR_ID_ACCESS_RIGHTS);
                        variableName += (i+1);
                        newBuildOption.add(variableName+"=" + memorySegAccessRights[i]);//$NON-NLS-1$
                    }
                }
                if(infoAccessRights != null && infoAccessRights.length > 0){
                    for(int i=0;i<infoAccessRights.length;i++){
                        pucSet |= (infoAccessRights[i] & PUC_ACCESS) > 0;
                        newBuildOption.add(getLinkerVariable(LINKER_VAR_ID_ACCESS_RIGHTS) + 0 + "=" + infoAccessRights[i]);//$NON-NLS-1$
                    }
                }

                // SEGIE is added only when no saved segment carries the PUC bit and the subclass
                // maps a name for it.
                if(!pucSet) {
                    String variable = getLinkerVariable(LINKER_VAR_ID_SEGIE);
                    if(variable != null) {
                        newBuildOption.add(variable);
                    }
                }
            }
        }
        try {
            CTIProjectCoreUtils.setBuildOption(tool, option, newBuildOption, true);
        }  catch (BuildException e) {
            // A failed write is reported in an error dialog, and the library step still runs.
            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    Messages.BuildOptionErrorDialg_title,
                    e.getMessage());
        }

        // Library list rewrite: when enabled on an MPU page the init library is put first, on an
        // IPE page it stays where it was or is appended, and when disabled every copy is left out.
        // For [a.lib, init.lib] on an enabled MPU page the result is [init.lib, a.lib].
        parser = new ToolArgumentParser(LINKER_OPT_LIBRARY, tool);
        option = parser.parseAll().get(0).getOption();
        try {
            newBuildOption.clear();
            if (option != null) {
                int type = option.getValueType();
                Object optionValue = option.getValue();
                if (type == IOption.LIBRARIES) {
                    @SuppressWarnings("unchecked")
                    List<Object>libraries = (List<Object>)optionValue;
                    String initLib = getInitLibrary();
                    if(this.propertyPage != null && enableConfig) {
                        if( this.propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Mpu_type)){
                            newBuildOption.add(initLib);
                        }
                    } else {
                        // Removes the first copy from the list read from the option; the loop
                        // below filters any further copies.
                        libraries.remove(initLib);
                    }

                    for(Object lib: libraries){
                        if(!lib.equals(initLib) || propertyPage != null && enableConfig
                                && propertyPage.getType().equals(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type)){
                            newBuildOption.add((String)lib);
                        }
                    }

                    // Appends the init library on an enabled IPE page when the list did not
                    // contain it; on an MPU page it is already present.
                    if (this.propertyPage != null && enableConfig && !newBuildOption.contains(initLib)) {
                        newBuildOption.add(initLib);
                    }
                }
                CTIProjectCoreUtils.setBuildOption(tool, option, newBuildOption, true);
            }
        } catch (BuildException e) {
            MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    Messages.BuildOptionErrorDialg_title,
                    e.getMessage());
        }
    }


    /**
     * Maps a define name back to a variable id through getLinkerVariables: an exact name match
     * returns its id, and for SEGMENT and ACCESS a prefix match returns the id plus the name's
     * last digit, so "<access name>3" gives "ACCESS3". Empty, null or unknown names give null.
     */
    private String getLinkerVariableId(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, String> entry : getLinkerVariables().entrySet()) {
            String variableId = entry.getKey();
            String variableName = entry.getValue();

            if (variableName.equals(name)) {
                return variableId;
            }

            if (variableId.equals(LINKER_VAR_ID_SEGMENT) || variableId.equals(LINKER_VAR_ID_ACCESS_RIGHTS)) {
                if (name.startsWith(variableName)) {
                    // Only one trailing digit is carried over into the id.
                    char lastChar = name.charAt(name.length() - 1);
                    if (Character.isDigit(lastChar)) {
                        variableId = variableId + lastChar;
                    }
                    return variableId;
                }
            }
        }
        return null;
    }

    private String getLinkerVariable(String id) {
        // Returns null for ids the subclass does not map.
        return getLinkerVariables().get(id);
    }

    /**
     * Copies a file into the project root under its last segment and leaves an existing project
     * file untouched; a relative path is resolved against the search directory, and an absent
     * source file is logged instead of thrown.
     */
    private static void copyFile(IPath filePath, IPath searchDirectory, IProject project) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        // do not overwrite the file if it's already in the project
        IFile targetResource = project.getFile(filePath.lastSegment());
        if (targetResource.exists()) {
            return;
        }

        if (!filePath.isAbsolute() && searchDirectory != null) {
            filePath = searchDirectory.append(filePath);
        }

        File file = filePath.toFile();
        if (!file.exists()) {
            ProjectCorePlugin.log(MessageFormat.format(
                    ProjectUIMessages.msp430_MemoryAccess_fileNotFound,
                    filePath.toOSString()),
                    null);
            return;
        }

        InputStream contentStream = null;
        try {
            contentStream = new FileInputStream(file);
            // The stream is closed in the finally block whether or not the resource creation
            // succeeds.
            targetResource.create(contentStream, false, null);
        } catch (Exception e) {
            ProjectCorePlugin.log(e);
        } finally {
            if (contentStream != null) {
                try {
                    contentStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private static void importDeviceSourceFile(IPath sourceFilePath, IProject project, Device device,
            ProjectAttributes context) {
        // The device's include location for the given attributes serves as the search directory
        // for relative paths.
        copyFile(sourceFilePath, device.getIncludeLocation(context), project);
    }

    @Override
    public Map<String, Object> getUserData() {
        // No initializer data is contributed by this section.
        return Collections.emptyMap();
    }
}
