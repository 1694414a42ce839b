/*
 * Supplies the MPU variant of the MSP430 memory options page: its option types, linker variable
 * names, the setting that holds the options string, and the page title. It builds per-segment
 * controls in which main memory segments form a chain of address fields. The first start and the
 * last end show the device's addresses read-only. Each later start is editable and linked to the
 * previous segment's end field. Every end field is read-only. Each segment also gets a row of
 * access checkboxes tagged with right, segment index and type, and all controls are registered in
 * the base class's collections.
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
 * Memory Protection Unit (MPU) page of MSP430 devices whose AccessManagementOptions list MPU
 * options. The main memory segments follow each other: the start of segment i (i >= 2) is the
 * border SEGMENT(i-1) and also shows as the end of segment i-1; the first start and the last end
 * are the device's.
 */
public class Msp430MpuOptionsPropertiesPageContribution extends Msp430MemoryOptionsPropertiesPageContribution {

    // Configuration setting that keeps the options string
    private static final String SETTING_OPTIONS = "msp430.mpu.options"; //$NON-NLS-1$

    /**
     * LinkedHashMap, so iteration follows insertion order; unlike IPE, the map includes the NMI
     * and SEGIE variables.
     */
    private static final Map<String, String> LINKER_VARIABLES = new LinkedHashMap<String, String>();
    static {
        LINKER_VARIABLES.put(LINKER_VAR_ID_ENABLE, "_MPU_ENABLE"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_LOCK, "_MPU_LOCK"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_NMI, "_MPU_NMI"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_MANUAL, "_MPU_MANUAL"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_SEGIE, "_MPU_SEGIE"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_SEGMENT, "_MPU_SEGB"); //$NON-NLS-1$
        LINKER_VARIABLES.put(LINKER_VAR_ID_ACCESS_RIGHTS, "_MPU_ACCESS"); //$NON-NLS-1$
    }

    // The access right of the n-th access type of a segment, as initializeControls reads it back
    private static final int[] ACCESS_RIGHTS = { READ_ACCESS, WRITE_ACCESS, EXEC_ACCESS, PUC_ACCESS };
    /**
     * Tooltips indexed like ACCESS_RIGHTS.
     */
    private static final String[] ACCESS_TOOLTIPS = { ProjectUIMessages.msp430_MemoryAccess_read_access_tooltip_mpu,
            ProjectUIMessages.msp430_MemoryAccess_write_access_tooltip_mpu,
            ProjectUIMessages.msp430_MemoryAccess_exec_access_tooltip_mpu,
            ProjectUIMessages.msp430_MemoryAccess_assert_puc_tooltip_mpu };

    private String initLibrary;

    @Override
    public Msp430MemoryConfigurationPropertiesPage getPropertyPage() {
        return new Msp430MemoryConfigurationPropertiesPage(CommonProjectUIMessages.configurationPropertiesPage_msp430Mpu_type);
    }

    @Override
    protected AOption.Type[] getOptionTypes() {
        return new AOption.Type[] { AOption.Type.MPU_MEMORYSEGMENTS, AOption.Type.MPU_INFOMEMORYLIST,
                AOption.Type.MPU_PROPERTIES };
    }

    @Override
    protected Map<String, String> getLinkerVariables() {
        return LINKER_VARIABLES;
    }

    @Override
    protected String getOptons(IConfiguration configuration) {
        return configuration.getSetting(SETTING_OPTIONS);
    }

    @Override
    protected void setOptions(IConfiguration configuration, String options) {
        configuration.setSetting(SETTING_OPTIONS, options);
    }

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
        AOption option = options.get(type.name());
        if (!(option instanceof SegmentListOption)) {
            return;
        }
        // Only main memory segments have address fields.
        boolean mainMemory = type.equals(AOption.Type.MPU_MEMORYSEGMENTS);
        List<Value> segments = new ArrayList<Value>(((SegmentListOption) option).segments.values());
        // The end field of the previous segment, which the next segment's start field is linked
        // to.
        Text previousEnd = null;
        for (int index = 0; index < segments.size(); index++) {
            Value segment = segments.get(index);
            MemorySegmentParam param = (MemorySegmentParam) segment.param;

            Label label = new Label(c, SWT.NONE);
            label.setText(segment.name + ':');
            if (mainMemory) {
                // Only starts after the first are editable; every end field is read-only.
                Text start = createAddressText(c, ProjectUIMessages.msp430_MemoryAccess_begin_address_tooltip_mpu, index > 0);
                Text end = createAddressText(c, ProjectUIMessages.msp430_MemoryAccess_end_address_tooltip_mpu, false);
                if (index == 0) {
                    // The first start is the device's own start address.
                    start.setText(param.start);
                } else {
                    // the border also ends the previous segment
                    start.setData(DATA_KEY_SIDE_EFFECT_CONTROL, previousEnd);
                }
                if (index == segments.size() - 1) {
                    // The last end is the device's own end address. Example with three segments:
                    // starts 2 and 3 are editable and linked to ends 1 and 2, and end 3 shows
                    // param.end.
                    end.setText(param.end);
                }
                previousEnd = end;
                addressRangeControls.add(new MemorySegmentRangeControl(segment, start, end));
            } else {
                // Without address fields, the label takes all three columns.
                label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            }

            Composite row = new Composite(c, SWT.NONE);
            row.setLayout(new RowLayout());
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
            // Indents the access row under its segment label.
            gd.horizontalIndent = 12;
            row.setLayoutData(gd);
            int position = 0;
            for (MemoryAccessType accessType : param.accessTypes.values()) {
                // a single access type only controls the PUC access right
                int i = param.accessTypes.size() == 1 ? 3 : position;
                Button button = new Button(row, SWT.CHECK);
                button.setText(accessType.name);
                // A fifth or later access type gets no tooltip and is tagged with READ_ACCESS.
                button.setToolTipText(i < 4 ? ACCESS_TOOLTIPS[i] : null);
                button.setData(DATA_KEY_ACCESS_RIGHT, Integer.valueOf(i < 4 ? ACCESS_RIGHTS[i] : READ_ACCESS));
                button.setData(DATA_KEY_SEG_INDEX, Integer.valueOf(index));
                button.setData(DATA_KEY_SEG_TYPE, type);
                accessControls.put(accessType, button);
                position++;
            }
        }
    }

    private Text createAddressText(Composite c, String toolTip, boolean border) {
        // When border is false, the field is read-only and gets no listeners.
        final Text text = new Text(c, border ? SWT.BORDER : SWT.BORDER | SWT.READ_ONLY);
        text.setToolTipText(toolTip);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.widthHint = 90;
        text.setLayoutData(gd);
        if (border) {
            // Edits made while initializing are ignored. Otherwise the edited field is recorded
            // before the address controls are updated.
            text.addModifyListener(e -> {
                if (!initializing) {
                    modifiedAddress = text;
                    updateAddressControls();
                }
            });
            // Rounding waits for focus loss, so a value being typed is not altered.
            text.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    roundToBoundary(text);
                }
            });
        }
        return text;
    }
}
