/*
 * Builds a preference page with a read-only combo of build verbosity levels, a wrapping label
 * describing the chosen level, and a checkbox for showing the problems view automatically.
 * createContents builds the widgets and then calls initializeControls, which fills the combo from
 * the level enum and loads the current preference values. Each combo selection rebuilds the
 * description text. performDefaults only resets the controls, and performOk writes both values
 * back through the preference classes.
 */
package com.ti.ccstudio.project.ui.internal.preferences;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPreferences;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.internal.CommonProjectCorePreferences;
import com.ti.common.project.core.internal.build.BuildVerbosityPolicy;
import com.ti.common.ui.util.CommonUIUtil;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** PreferencePage allowing the user to change the Build settings for IDE.
 */
public class BuildPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
    /** Verbosity level group */
    private Group grpVerbosity;

    /** Verbosity level combo */
    private Combo cboVerbosity;

    /** Text box for description of verbosity level */
    private Label txtVerbosityDescription;

    /** Checkbox for auto show problems view */
    private Button chkAutoShowProblemsView;

    /**
     * Constructor
     */
    public BuildPreferencePage()
    {
    }

    @Override
    public void init(IWorkbench workbench)
    {
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite content = new Composite(parent, SWT.NONE);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The group asks for both columns, so it gets a full row to itself.
        GridLayout glContent = new GridLayout(2, false);
        glContent.marginWidth = 0;
        glContent.marginHeight = 0;
        content.setLayout(glContent);

        grpVerbosity = new Group(content, SWT.NONE);
        grpVerbosity.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        grpVerbosity.setLayout(new GridLayout());
        grpVerbosity.setText(ProjectUIMessages.buildPreferencePage_consoleVerbosity);

        cboVerbosity = new Combo(grpVerbosity, SWT.READ_ONLY);
        cboVerbosity.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        CommonUIUtil.createSpace(grpVerbosity);
        txtVerbosityDescription = new Label(grpVerbosity, SWT.WRAP);
        GridData gdDescription = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The small width hint stops the wrapping label's preferred width from being its longest
        // unwrapped line. With FILL and grab it still stretches to the available width and wraps
        // inside it.
        gdDescription.widthHint = 100;
        txtVerbosityDescription.setLayoutData(gdDescription);
        cboVerbosity.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateVerbosityDescription();
            }
        });

        CommonUIUtil.createSpace(content);
        chkAutoShowProblemsView = new Button(content, SWT.CHECK);
        chkAutoShowProblemsView.setText(ProjectUIMessages.buildPreferencePage_autoShowProblemsView);

        initializeControls(CommonProjectCorePreferences.getBuildVerbosityLevel(),
                ProjectUIPreferences.getAutoShowProblemsView());
        return content;
    }

    private void initializeControls(BuildVerbosityPolicy.Level verbosityPreference,
            boolean autoShowProblemsView)
    {
        // Clearing first lets performDefaults call this method again without adding each level a
        // second time.
        cboVerbosity.removeAll();
        for (BuildVerbosityPolicy.Level level : BuildVerbosityPolicy.Level.values())
        {
            String displayString = level.toString();
            cboVerbosity.add(displayString);
            // Each item's display string is the key under which its level is stored.
            // getSelectedVerbosityLevel reads the level back by the combo text, so two levels with
            // the same toString would share one key.
            cboVerbosity.setData(displayString, level);
            if (level == verbosityPreference)
            {
                cboVerbosity.setText(displayString);
            }
        }

        // The description has to be built after the combo is filled and selected, because it reads
        // the selected level.
        updateVerbosityDescription();
        chkAutoShowProblemsView.setSelection(autoShowProblemsView);
    }

    private void updateVerbosityDescription()
    {
        BuildVerbosityPolicy policy = BuildVerbosityPolicy.getPolicyForLevel(getSelectedVerbosityLevel());
        StringBuilder sb = new StringBuilder();

        // The counter numbers the description lines one after another, even when a line is
        // skipped. For example, a policy with no command echo but with flags gives the launch line
        // as 1 and the flags line as 2.
        int i = 1;
        if (policy.announceToolLaunchAndCompletion())
        {
            sb.append(NLS.bind(ProjectUIMessages.buildPreferencePage_announceLaunchAndCompletion, i++));
        }
        else
        {
            sb.append(NLS.bind(ProjectUIMessages.buildPreferencePage_announceLaunch, i++));
        }

        if (policy.echoToolCommand())
        {
            if (sb.length() > 0)
            {
                sb.append('\n');
            }

            sb.append(NLS.bind(ProjectUIMessages.buildPreferencePage_echoCommand, i++));
        }

        // A null flag list means the policy adds no flags, so no line is written for it.
        if (policy.appendCompilerFlags(ICommonTypes.ToolChain.TI) != null)
        {
            if (sb.length() > 0)
            {
                sb.append('\n');
            }

            StringBuilder sb_flags = new StringBuilder();
            for (String flag : policy.appendCompilerFlags(ICommonTypes.ToolChain.TI))
            {
                sb_flags.append(flag + ' ');
            }
            // Each flag is followed by a space and the trailing space is trimmed. So the flags
            // "-a" and "-b" show as "-a -b".
            sb.append(NLS.bind(ProjectUIMessages.buildPreferencePage_appendFlags, i++,
                    sb_flags.toString().trim()));
        }

        txtVerbosityDescription.setText(sb.toString());
        // The new text can change the wrapped label's height, so the page is laid out again.
        CommonUIUtil.repack((Composite) getControl());
    }

    private BuildVerbosityPolicy.Level getSelectedVerbosityLevel()
    {
        // The combo text is the key for the level stored by initializeControls.
        return (BuildVerbosityPolicy.Level) cboVerbosity.getData(cboVerbosity.getText());
    }

    @Override
    protected void performDefaults()
    {
        // Only the controls show the defaults (auto-show is on when unset). Nothing is stored
        // until performOk, so Cancel keeps the user's settings.
        initializeControls(BuildVerbosityPolicy.Level.DEFAULT, true);

        // The controls are reset before the superclass default handling runs.
        super.performDefaults();
    }

    @Override
    public boolean performOk()
    {
        // The values are written only here, so leaving the page without OK keeps the stored
        // settings. Returning true lets the page close.
        CommonProjectCorePreferences.setBuildVerbosityLevel(getSelectedVerbosityLevel());
        ProjectUIPreferences.setAutoShowProblemsView(chkAutoShowProblemsView.getSelection());
        return true;
    }
}
