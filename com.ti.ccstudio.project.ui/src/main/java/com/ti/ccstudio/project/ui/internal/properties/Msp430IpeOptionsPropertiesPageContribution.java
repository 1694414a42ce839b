/*
 * Supplies the IPE variant of the MSP430 memory options page: its option types, linker variable
 * names, the configuration setting that holds the options string, and the page title. It builds
 * one labelled block per segment. Main memory segments get start and end address fields that
 * update the shared address controls when edited and are rounded on focus loss. Every segment gets
 * a row of access checkboxes, each tagged with its access right, segment index and option type.
 * The controls are registered in the base class's addressRangeControls and accessControls
 * collections.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.Msp430MemoryConfigurationPropertiesPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Intellectual Property Encapsulation (IPE) page of MSP430 devices whose AccessManagementOptions
 * list IPE options. The IPE segment's start and end borders are edited (SEGMENT1 and SEGMENT2) and
 * rounded to the device's segment size; its access type asserts a PUC on a violation.
 */
public class Msp430IpeOptionsPropertiesPageContribution extends Msp430MemoryOptionsPropertiesPageContribution {

    // Configuration setting that keeps the options string
    private static final String SETTING_OPTIONS = "msp430.ipe.options"; //$NON-NLS-1$

    // IPE has neither an NMI nor a segment interrupt: no NMI or SEGIE variable
    private static final Map<String, String> LINKER_VARIABLES = new LinkedHashMap<String, String>();
    static {
        // LinkedHashMap, so iteration follows this insertion order.
        LINKER_VARIABLES.put(LINKER_VAR_ID_ENABLE, "_IPE_ENABLE"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_LOCK, "_IPE_LOCK"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_MANUAL, "_IPE_MANUAL"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_SEGMENT, "_IPE_SEGB"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_ACCESS_RIGHTS, "_IPE_ACCESS"); //$NON-NLS-1$
    }

    // The access right of the n-th access type of a segment, as initializeControls reads it back
    private static final int[] ACCESS_RIGHTS = { READ_ACCESS, WRITE_ACCESS, EXEC_ACCESS, PUC_ACCESS };

    /**
     * Kept between the base class's setInitLibrary and getInitLibrary calls; null until set.
     */
    private String initLibrary;

    @Override
    public Msp430MemoryConfigurationPropertiesPage getPropertyPage() {
        // Each call makes a new page with the IPE type title.
        return new Msp430MemoryConfigurationPropertiesPage(CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type);
    }

    @Override
    protected AOption.Type[] getOptionTypes() {
        return new AOption.Type[] { AOption.Type.IPE_MEMORYSEGMENTS, AOption.Type.IPE_INFOMEMORYLIST,
                AOption.Type.IPE_PROPERTIES };
    }

    @Override
    protected Map<String, String> getLinkerVariables() {
        return LINKER_VARIABLES;
    }

    /**
     * The whole options string lives in the single configuration setting SETTING_OPTIONS, for both
     * reading and writing.
     */
    @Override
    protected String getOptons(IConfiguration configuration) {
        return configuration.getSetting(SETTING_OPTIONS);
    }

    @Override
    protected void setOptions(IConfiguration configuration, String options) {
        configuration.setSetting(SETTING_OPTIONS, options);
    }

    /**
     * The enable flag is stored as "true" or "false".
     */
    @Override
    protected String serializeEnableFlag(boolean value) {
        return Boolean.toString(value);
    }

    @Override
    protected String getInitLibrary() {
        return initLibrary;
    }

    @Override
    protected void setInitLibrary(String initLib) {
        this.initLibrary = initLib;
    }

    @Override
    protected void createMemorySegmentControls(Composite c, AOption.Type type) {
        // Options are keyed by the type's name; a missing option, or one that is not a segment
        // list, gets no controls.
        AOption option = options.get(type.name());
        if (!(option instanceof SegmentListOption)) {
            return;
        }
        // Only main memory segments have address fields.
        boolean mainMemory = type.equals(AOption.Type.IPE_MEMORYSEGMENTS);
        // Copied into a list so each segment has a position; that index is stored on its
        // checkboxes.
        List<Value> segments = new ArrayList<Value>(((SegmentListOption) option).segments.values());
        for (int index = 0; index < segments.size(); index++) {
            Value segment = segments.get(index);
            MemorySegmentParam param = (MemorySegmentParam) segment.param;

            Label label = new Label(c, SWT.NONE);
            label.setText(segment.name + ':');
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            if (mainMemory) {
                Text start = createAddressText(c, ProjectUIMessages.msp430_MemoryAccess_begin_address_tooltip_ipe);
                Text end = createAddressText(c, ProjectUIMessages.msp430_MemoryAccess_end_address_tooltip_ipe);
                // Pairs the two fields with their segment for the base class's address handling.
                addressRangeControls.add(new MemorySegmentRangeControl(segment, start, end));
            }

            Composite row = new Composite(c, SWT.NONE);
            row.setLayout(new RowLayout());
            row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            int position = 0;
            for (MemoryAccessType accessType : param.accessTypes.values()) {
                // a single access type only controls the PUC access right
                int i = param.accessTypes.size() == 1 ? 3 : position;
                Button button = new Button(row, SWT.CHECK);
                button.setText(accessType.name);
                if (i == 3) {
                    button.setToolTipText(ProjectUIMessages.msp430_MemoryAccess_assert_puc_tooltip_ipe);
                }
                // A fifth or later access type is tagged with READ_ACCESS.
                button.setData(DATA_KEY_ACCESS_RIGHT, Integer.valueOf(i < 4 ? ACCESS_RIGHTS[i] : READ_ACCESS));
                button.setData(DATA_KEY_SEG_INDEX, Integer.valueOf(index));
                button.setData(DATA_KEY_SEG_TYPE, type);
                accessControls.put(accessType, button);
                position++;
            }
        }
        // The segment size description is shown only under the main memory segments.
        if (mainMemory) {
            Label description = new Label(c, SWT.WRAP);
            description.setText(ProjectUIMessages.msp430_MemoryAccess_segment_size_desc_ipe);
            description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
    }

    private Text createAddressText(Composite c, String toolTip) {
        final Text text = new Text(c, SWT.BORDER);
        text.setToolTipText(toolTip);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = 90;
        text.setLayoutData(gd);
        // Edits made while the base class is initializing are ignored. Otherwise the changed field
        // is recorded before the address controls are updated.
        text.addModifyListener(e -> {
            if (!initializing) {
                modifiedAddress = text;
                updateAddressControls();
            }
        });
        // Rounding waits for focus loss, so a value is not altered while it is still being typed.
        text.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                roundToBoundary(text);
            }
        });
        return text;
    }
}
