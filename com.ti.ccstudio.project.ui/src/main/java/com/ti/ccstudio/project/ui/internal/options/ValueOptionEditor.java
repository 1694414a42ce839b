package com.ti.ccstudio.project.ui.internal.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Draw a text box allowing user to specify commandline build options.
 * <p>
 * <code>Arg metadata</code> should be to specify a build option <code>command</code> and to inform the
 * editor if <b>flag = true|false</b> mode is supported. So <code>Arg metadata</code> should follow
 * format: "command=some_command; supportsFlagMode=true|false;" The editor assumes an arg pattern of:
 * <b>commandParameters</b>. In the example above, the editor should render something like:
 * </p>
 * <p>
 * <i>Theme 1:</i>[x] some_command <input>Theme 2:</i>[x] some_command= <input>
 * </p>
 */
public class ValueOptionEditor extends FieldEditor implements ICustomBuildOptionEditor2
{
    /**
     * Stores the current string value of the widget
     */
    private String value;

    /**
     * Stores the current command
     */
    private String command;

    /**
     * Stores whether flag mode is enabled for this option.
     */
    private boolean supportsFlagMode;

    /**
     * Text box of the editor
     */
    private Text txtValue;

    /**
     * Flag mode checkbox of the editor
     */
    private Button chkLabel;

    /**
     * Default empty value string
     */
    private static final String STR_EMPTY = "";
    
    /**
     * Create value option editor
     */
    public ValueOptionEditor()
    {
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ti.ccstudio.project.ui.internal.options.ICustomBuildOptionEditor2#init(org.eclipse.cdt.managedbuilder.core.IOption,
     *      java.lang.String, java.lang.String, org.eclipse.swt.widgets.Composite)
     */
    @Override
    public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent)
    {
        // Metadata must be parsed before createControl, because doFillIntoGrid reads
        // supportsFlagMode to choose between a checkbox and a plain label. With null metadata, no
        // controls are created.
        if (!parseMetaData(extraArgument))
        {
            return false;
        }

        // This sets the preference name and label text first, so the checkbox created during
        // createControl can take the label text.
        init(preferenceName, option.getName());
        createControl(parent);
        return true;
    }

    /** Return the adjusted label control (i.e. - the flag mode checkbox if flag mode is supported,
     * else it's the regular label)
     * @return Adjusted label control
     */
    @Override
    public Control getAdjustedLabelControl()
    {
        return _getLabelControl();
    }

    /* (non-Javadoc)
     * @see com.ti.ccstudio.project.ui.internal.options.ICustomBuildOptionEditor2#getAdjustedFieldEditorParent()
     */
    @Override
    public Composite getAdjustedFieldEditorParent()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.ti.ccstudio.project.ui.internal.options.ICustomBuildOptionEditor2#getToolTipSources()
     */
    @Override
    public Control[] getToolTipSources()
    {
        return null;
    }

    /**
     * Return the number of controls in this editor (i.e. - regular value editr requires 2 controls)
     * @return Number of controls in the value option editor
     */
    @Override
    public int getNumberOfControls()
    {
        // The two controls are the label (or flag-mode checkbox) and the text box.
        return 2;
    }

    /**
     * Adjust the label and value editor controls for the specified number of columns
     * @param numColumns Number of columns
     */
    @Override
    protected void adjustForNumColumns(int numColumns)
    {
        // The label takes one column and the text box takes the rest. For example, 3 columns gives
        // label 1 and text 2. If there is no label control, the text box takes all columns.
        if (numColumns > 1)
        {
            Control control = _getLabelControl();
            int left = numColumns;
            if (control != null)
            {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
                left--;
            }
            ((GridData) txtValue.getLayoutData()).horizontalSpan = left;
        }
        else
        {
            // With a single column, each control spans 1, so GridLayout places the text box on the
            // row below the label.
            Control control = _getLabelControl();
            if (control != null)
            {
                ((GridData) control.getLayoutData()).horizontalSpan = 1;
            }

            ((GridData) txtValue.getLayoutData()).horizontalSpan = 1;
        }
    }

    /**
     * Load the editor controls into the GridLayout control
     * @param parent Parent composite
     * @param numColumns Number of columns
     */
    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns)
    {
        // The text box spans numColumns - 1, but never less than 1. For example, 4 columns gives a
        // span of 3.
        int textSpan = 1;
        if (numColumns > 1)
        {
            textSpan = numColumns - 1;
        }
        Control control = _getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        control.setLayoutData(gd);

        control = getTextBoxControl(parent);
        gd = new GridData();
        gd.horizontalSpan = textSpan;
        gd.horizontalAlignment = SWT.FILL;
        control.setLayoutData(gd);
        control.setFont(parent.getFont());
    }

    /**
     * Load the value editor control. The source of the initial data is the
     * <code>Preference Store</code>
     */
    @Override
    protected void doLoad()
    {
        // Retrieve value from the preference store for initial display
        value = getPreferenceStore().getString(getPreferenceName());

        // If the stored value lacks the command, it is prefixed with it. For example, command
        // "--opt" and stored "abc" become "--opt=abc", while command "-o" gives "-oabc".
        if (value != null && !value.isEmpty() && !value.startsWith(command))
        {
            // Prepend the command to the initial value if the stored value
            // doesn't already start with it.
            value = composeCommand(command, value);
        }

        // The checkbox is checked only when the stored value begins with the command. An empty
        // stored value leaves it unchecked and the text box disabled.
        if (supportsFlagMode)
        {
            // Check to see if the command was specified within value within the store. If yes, then
            // enable this editor - if no, then render this editor as disabled.
            chkLabel.setSelection(value != null && value.startsWith(command));
            txtValue.setEnabled(chkLabel.getSelection());
        }

        // Update the value text box depending upon whether the command is present in the current
        // value
        updateTextForValue(value);
    }

    /**
     * Load the system specified default values
     */
    @Override
    protected void doLoadDefault()
    {
        value = STR_EMPTY;
        if (supportsFlagMode)
        {
            chkLabel.setSelection(false);
            txtValue.setEnabled(false);
        }

        updateTextForValue(value);
    }

    /**
     * Commit the latest change to the value editor
     */
    @Override
    protected void doStore()
    {
        // The value stays null until a load, default or widget event assigns it. Otherwise it is
        // stored as is, including the empty string.
        if (value == null)
        {
            getPreferenceStore().setToDefault(getPreferenceName());
        }
        else
        {
            getPreferenceStore().setValue(getPreferenceName(), value);
        }
    }

    private Text getTextBoxControl(Composite parent)
    {
        if (txtValue == null)
        {
            txtValue = new Text(parent, SWT.BORDER);
            txtValue.setFont(parent.getFont());
            // The value is rebuilt from the widgets rather than the event, and VALUE is fired only
            // on a real change. Programmatic setText in updateTextForValue also reaches this
            // listener.
            txtValue.addModifyListener(new ModifyListener()
            {
                @Override
                public void modifyText(ModifyEvent e)
                {
                    String oldValue = value;
                    value = getValue();
                    // When the old value is null, this is a reference test, and any non-null new
                    // value counts as a change.
                    boolean hasChanged = oldValue == null ? oldValue != value : !oldValue.equals(value);
                    if (hasChanged)
                    {
                        setPresentsDefaultValue(false);
                        fireValueChanged(FieldEditor.VALUE, oldValue, value);
                    }
                }
            });
        }

        return txtValue;
    }

    private Control _getLabelControl(Composite parent)
    {
        // Without flag mode, the standard FieldEditor label is used and no checkbox exists.
        if (!supportsFlagMode)
        {
            return getLabelControl(parent);
        }

        if (chkLabel == null)
        {
            chkLabel = new Button(parent, SWT.CHECK);
            chkLabel.setFont(parent.getFont());
            String text = getLabelText();

            if (text != null)
            {
                chkLabel.setText(text);
            }

            // Toggling the checkbox changes the composed value, because unchecked always yields an
            // empty value. So it fires VALUE like a text edit.
            chkLabel.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    txtValue.setEnabled(chkLabel.getSelection());
                    String oldValue = value;
                    value = getValue();
                    boolean hasChanged = oldValue == null ? oldValue != value : !oldValue.equals(value);
                    if (hasChanged)
                    {
                        setPresentsDefaultValue(false);
                        fireValueChanged(FieldEditor.VALUE, oldValue, value);
                    }
                }
            });

            // This clears the field so a later call recreates the checkbox instead of returning a
            // disposed widget.
            chkLabel.addDisposeListener(new DisposeListener()
            {
                @Override
                public void widgetDisposed(DisposeEvent event)
                {
                    chkLabel = null;
                }
            });
        }
        else
        {
            // A reused checkbox must belong to the same parent it was first created in.
            checkParent(chkLabel, parent);
        }

        return chkLabel;
    }

    /**
     * Return the label control (checkbox if the flag mode is supported or the label if the flag mode is
     * not supported)
     * @return Label control
     */
    private Control _getLabelControl()
    {
        if (!supportsFlagMode)
        {
            return getLabelControl();
        }

        return chkLabel;
    }

    /**
     * Retrieve the string representing the up-to-date value of the control
     * @return String representing the current value
     */
    private String getValue()
    {
        // Rules: non-empty text gives command plus text. Empty text gives the bare command when
        // checked, or empty otherwise. In flag mode, unchecked always gives empty. For example,
        // "--x" with "5" gives "--x=5", and checked with empty text gives "--x". Whitespace-only
        // text counts as non-empty here, and composeCommand then returns the bare command.
        String value = txtValue.getText();

        if (!value.isEmpty())
        {
            value = composeCommand(command, value);
        }
        else if (supportsFlagMode && chkLabel.getSelection())
        {
            value = composeCommand(command, STR_EMPTY);
        }

        if (supportsFlagMode && !chkLabel.getSelection())
        {
            value = STR_EMPTY;
        }

        return value;
    }

    /**
     * Update the text widget depending upon whether the command is present in the value or not.
     * @param value Value for update
     */
    private void updateTextForValue(String value)
    {
        // A blank value shows an empty box.
        if (value == null || value.trim().length() == 0)
        {
            txtValue.setText(STR_EMPTY);
        }
        else
        {
            // The leading command and at most one "=" are stripped for display. For example,
            // "--x=5" shows "5". Values not starting with the command are shown unchanged.
            if (value.startsWith(command))
            {
                value = value.substring(command.length());
                if (value.startsWith("="))
                {
                    // special handling for equals
                    value = value.substring(1);
                }
            }

            txtValue.setText(value);
        }
    }

    /**
     * Enable and disable the editor controls. In flag mode the text box stays disabled while the
     * checkbox is unchecked.
     */
    @Override
    public void setEnabled(boolean enabled, Composite parent)
    {
        _getLabelControl(parent).setEnabled(enabled);
        getTextBoxControl(parent).setEnabled(enabled && (!supportsFlagMode || chkLabel.getSelection()));
    }

    /**
     * Parse the <code>metadata</code> parameter for metadata to initialize the editor with (like the
     * command itself and whether the flag mode is supported).
     * @param metaData Metadata long string
     * @return True if the metadata was specified, false if unspecified
     */
    private boolean parseMetaData(String metaData)
    {
        // With null metadata, the editor is not initialized. A missing "command" key leaves
        // command null, and a missing "supportsFlagMode" key gives false.
        if (metaData == null)
        {
            return false;
        }

        command = extractStringArg(metaData, "command"); //$NON-NLS-1$
        supportsFlagMode = extractBooleanArg(metaData, "supportsFlagMode"); //$NON-NLS-1$
        return true;
    }

    /**
     * Extract the string argument specified in the @param metaData where the argList is of format: "arg1
     * = value1; arg2 = value2; arg3 = value3" to return the value of <arg2> if the <argName> is specified
     * as "arg2".
     * @param metaData List of string arguments
     * @param argName Argument name to extract
     * @return String value for specified argument
     */
    private static String extractStringArg(String metaData, String argName)
    {
        // This takes the first occurrence of argName anywhere in the string. The value runs from
        // the next '=' to the next ';' and is not trimmed. For example, "command=--x;" gives
        // "--x". A missing ';' after the value gives null.
        int i = metaData.indexOf(argName);
        if (i == -1)
        {
            return null;
        }

        int start = metaData.indexOf('=', i);
        if (start == -1)
        {
            return null;
        }

        int end = metaData.indexOf(';', start);
        if (end <= start)
        {
            return null;
        }

        return metaData.substring(start + 1, end);
    }

    /**
     * Extract the boolean argument specified in the @param metaData where the argList is of format: "arg1
     * = true; arg2 = false; arg3 = true" to return the boolean value of <arg2> if the <argName> is
     * specified as "arg2".
     * @param metaData List of string arguments
     * @param argName Argument name to extract
     * @return Boolean value for specified argument
     */
    private static boolean extractBooleanArg(String metaData, String argName)
    {
        String stringArg = extractStringArg(metaData, argName);
        // This is true only for "true" in any case with no surrounding spaces. A null or missing
        // value gives false.
        return Boolean.parseBoolean(stringArg);
    }

    /**
     * Utility to compose the command and the parameter intrepreted from the text box. Appends &amp;
     * prepends the parameters dynamically based on the context and the existence of the variables.
     * Eventually the command arguments will look like:
     * <p>
     * <b>--flag=parameters</b>
     * </p>
     * @param command Command name
     * @param parameter Parameter extrapolated from the text box
     * @return String representing the text for the entry
     */
    private static String composeCommand(String command, String parameter)
    {
        // A null or blank parameter returns the command alone. A "--" command is joined with '=',
        // and any other command is concatenated directly. For example, "--opt","3" gives
        // "--opt=3", and "-O","3" gives "-O3".
        if (parameter != null && parameter.trim().length() != 0)
        {
            if (command.startsWith("--"))
            {
                command += '=';
            }

            command += parameter;
        }

        return command;
    }
}
