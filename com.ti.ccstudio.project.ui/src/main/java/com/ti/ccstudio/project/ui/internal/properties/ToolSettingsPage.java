/*
 * Lets the user edit the options of every tool in the project's active configuration and saves
 * them into the project description. createContents reads a writable description, snapshots each
 * option's raw value and fills the tool list; showTool then rebuilds one field editor per option
 * of the selected tool, all on the shared XToolSettingsPrefStore, and shows that tool's command
 * flags. Editors report value changes into a set, and only those editors are stored, either when
 * another tool is shown or on OK. OK saves the description and takes a new snapshot; Cancel writes
 * the snapshot back into the options.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.project.ui.internal.options.ICustomBuildOptionEditor2;
import com.ti.ccstudio.project.ui.internal.options.ValueOptionEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The tool settings of a CCS project's active configuration: its tools on the left, the selected
 * tool's options as field editors on {@link XToolSettingsPrefStore} on the right (options without an
 * explicit value show the compiler's canonical value), and the summary of the tool's flags below.
 * Only the options the user changed are stored; OK and Apply save the project description.
 */
@SuppressWarnings("restriction")
public class ToolSettingsPage extends PropertyPage
{
    /** Field editor id in an option definition that asks for a {@link ValueOptionEditor}. */
    public static final String VALUE_OPTION_EDITOR_ID = "com.ti.ccstudio.project.ui.valueOptionEditor"; //$NON-NLS-1$

    private IProject project;
    private ICProjectDescription description;
    private ICConfigurationDescription configuration;
    /**
     * Same order as the entries of toolList, so the list's selection index picks the tool.
     */
    private ITool[] tools;

    /** Raw option values as last saved, put back on Cancel. */
    private final Map<Option, Object> savedValues = new HashMap<Option, Object>();
    /**
     * Editors of the tool shown now; showTool replaces them all.
     */
    private final List<FieldEditor> editors = new ArrayList<FieldEditor>();
    /**
     * Editors among editors that fired a VALUE change since the last store; as a set, repeated
     * edits count once.
     */
    private final Set<FieldEditor> changedEditors = new HashSet<FieldEditor>();

    private org.eclipse.swt.widgets.List toolList;
    private Composite optionsArea;
    private Text summary;

    @Override
    protected Control createContents(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        project = getElement().getAdapter(IProject.class);
        // The second argument asks for a writable description, so stores made through the editors
        // land in this copy, which performOk then saves.
        description = CoreModel.getDefault().getProjectDescription(project, true);
        configuration = description == null ? null : description.getActiveConfiguration();
        // With no active configuration the page stays empty and toolList stays null; performOk
        // then saves nothing and performApply skips showTool.
        if (configuration == null)
        {
            return composite;
        }
        tools = ManagedBuildManager.getConfigurationForDescription(configuration).getToolChain().getTools();
        // Taken before any editor can store, so Cancel can put back the values the page opened
        // with.
        rememberValues();

        toolList = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE);
        toolList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        for (ITool tool : tools)
        {
            toolList.add(tool.getName());
        }
        toolList.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> showTool()));

        optionsArea = new Composite(composite, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 450; // long values must not widen the dialog
        optionsArea.setLayoutData(gd);

        Label label = new Label(composite, SWT.NONE);
        label.setText(ProjectUIMessages.toolSettingsViewer_flagSummary);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        summary = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        gd.widthHint = 400;
        // Tall enough for three wrapped lines of flags.
        gd.heightHint = 3 * summary.getLineHeight();
        summary.setLayoutData(gd);

        toolList.select(0);
        showTool();
        return composite;
    }

    /** Shows the options of the selected tool, keeping the changes made to the one shown before. */
    private void showTool()
    {
        // Pending edits of the tool shown before are stored while its editors still exist;
        // disposing them first would lose the edits. On the first call editors is empty and
        // nothing is stored.
        storeChangedEditors();
        for (Control control : optionsArea.getChildren())
        {
            control.dispose();
        }
        editors.clear();

        // Math.max turns the -1 of an empty selection into 0, so the first tool is shown.
        ITool tool = tools[Math.max(toolList.getSelectionIndex(), 0)];
        XToolSettingsPrefStore store = XToolSettingsPrefStore.getDefault();
        // Before the controls exist: this runs the compiler for the canonical values and the warning
        store.setSelection(configuration, new ToolListElement(tool), null, this);

        for (IOption option : tool.getOptions())
        {
            FieldEditor editor = createEditor(option);
            editor.setPage(this);
            editor.setPreferenceStore(store);
            editor.load();
            // Set after load: a text editor reports its loaded text as a change
            editor.setPropertyChangeListener(e -> {
                if (FieldEditor.VALUE.equals(e.getProperty()))
                {
                    changedEditors.add(editor);
                }
            });
            editors.add(editor);
        }
        // Each editor set its own layout on the area; lay all of them out in two columns
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        optionsArea.setLayout(layout);
        for (FieldEditor editor : editors)
        {
            // Two columns: label, then the editor's control.
            editor.fillIntoGrid(optionsArea, 2);
        }

        try
        {
            // Worked out only here, when a tool is shown, from the tool's current option values;
            // the flags are joined with single spaces.
            summary.setText(String.join(" ", ((Tool) tool).getToolCommandFlags(null, null, null, null))); //$NON-NLS-1$
        }
        catch (BuildException x)
        {
            // A failure shows its message in place of the flags.
            summary.setText(x.getMessage());
        }
        // The number and kind of child controls changed, so the whole page is laid out again.
        optionsArea.getParent().layout(true, true);
    }

    /**
     * The option id serves as the preference key. A matching field editor id gives a
     * ValueOptionEditor when its init succeeds; otherwise the value type decides: boolean gives a
     * checkbox, enumerated a combo, and anything else, or a BuildException while reading the type
     * or values, a text field.
     */
    private FieldEditor createEditor(IOption option)
    {
        String name = option.getId();
        if (VALUE_OPTION_EDITOR_ID.equals(option.getFieldEditorId()))
        {
            ICustomBuildOptionEditor2 editor = new ValueOptionEditor();
            // When init returns false, the type-based editors below are used instead.
            if (editor.init(option, option.getFieldEditorExtraArgument(), name, optionsArea))
            {
                return (FieldEditor) editor;
            }
        }
        try
        {
            switch (option.getValueType())
            {
            case IOption.BOOLEAN:
                return new BooleanFieldEditor(name, option.getName(), optionsArea);
            case IOption.ENUMERATED:
                String[] values = option.getApplicableValues();
                String[][] entries = new String[values.length][];
                for (int i = 0; i < values.length; i++)
                {
                    // Each applicable value serves as both label and stored value, e.g. {"a","b"}
                    // becomes {{"a","a"},{"b","b"}}.
                    entries[i] = new String[] { values[i], values[i] };
                }
                return new ComboFieldEditor(name, option.getName(), entries, optionsArea);
            default:
                break;
            }
        }
        catch (BuildException x)
        {
            ProjectUIPlugin.log(x);
        }
        // Strings, and lists as their items joined by ';'
        return new StringFieldEditor(name, option.getName(), optionsArea);
    }

    /**
     * Only editors of the shown tool that reported a change are stored; clearing the set
     * afterwards keeps a later call from storing them again.
     */
    private void storeChangedEditors()
    {
        for (FieldEditor editor : editors)
        {
            if (changedEditors.contains(editor))
            {
                editor.store();
            }
        }
        changedEditors.clear();
    }

    /**
     * Covers every tool, not just the one shown. performOk calls it again after a successful save,
     * so a Cancel after Apply keeps what was applied.
     */
    private void rememberValues()
    {
        for (ITool tool : tools)
        {
            for (IOption option : tool.getOptions())
            {
                savedValues.put((Option) option, ((Option) option).getRawValue());
            }
        }
    }

    @Override
    protected void performDefaults()
    {
        // Only the shown tool's editors are reset. Each is marked changed, so its default is
        // stored on the next switch or OK even when loadDefault fires no change event.
        for (FieldEditor editor : editors)
        {
            editor.loadDefault();
            changedEditors.add(editor);
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk()
    {
        // Nothing was loaded, so there is nothing to save; true lets the dialog close.
        if (configuration == null)
        {
            return true;
        }
        // Edits still held by the shown tool's editors must reach the options before the
        // description is saved.
        storeChangedEditors();
        try
        {
            CoreModel.getDefault().setProjectDescription(project, description);
        }
        catch (CoreException x)
        {
            ProjectUIPlugin.log(x);
            setErrorMessage(x.getMessage());
            // false keeps the dialog open, and the snapshot keeps the values from before this
            // attempt.
            return false;
        }
        rememberValues();
        return true;
    }

    @Override
    protected void performApply()
    {
        // Shown again, so the canonical values and the warning follow the saved flags
        if (performOk() && toolList != null)
        {
            showTool();
        }
    }

    @Override
    public boolean performCancel()
    {
        // Undoes every store made since the last save by writing the snapshot back into the option
        // objects; the description is not saved here.
        for (Map.Entry<Option, Object> entry : savedValues.entrySet())
        {
            entry.getKey().setRawValue((String) entry.getValue());
        }
        return true;
    }
}
