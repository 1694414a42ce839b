/*
 * Wizard page that collects a macros file path, the target scopes and, on import, an overwrite
 * flag. Text edits go through verifySelectedFile, which validates the path and sets selectedFile.
 * Text edits, radio clicks and tree checks all end in updateEnablement, which recomputes whether
 * the page is complete. In scope-selectable mode the page builds a checkbox tree of workspace
 * projects and their build configurations, and getSelectedScopes turns the checked configurations
 * into Scopes; otherwise the single given scope is shown read-only. The owning wizard reads
 * getSelectedFile, getSelectedScopes and overwriteExisting when it finishes.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.core.internal.variables.MacroExporter.Scope;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIImages;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class MacrosFileSelectionPage extends WizardPage {
    
    public static final String PAGE_NAME = "CCE.MacrosFileSelectionPage";
    
    /**
     * Key used to store the last used selected file within this page's dialog settings
     */
    private static final String BROWSE_FILTER_KEY = "MacrosFileSelectionPage.BROWSE_FILTER";
    
    /**
     * Scopes supplied by the wizard, shared rather than copied. The first one decides the initial
     * radio selection, or the text shown in read-only mode, so the list must not be empty.
     */
    private final List<Scope> scopes;

    /**
     * Decides which widgets exist: the radio buttons and tree when true, the read-only scope text
     * when false. The other set stays null.
     */
    private final boolean isScopeSelectable;
    /**
     * True for import (open dialog, the file must exist, overwrite checkbox), false for export
     * (save dialog, an existing file only warns).
     */
    private final boolean importMode;
    
    /**
     * Null until verifySelectedFile accepts the text; reset to null on every edit.
     */
    private File selectedFile;
    /**
     * Mirrors the overwrite checkbox; stays false in export mode, where the checkbox is never
     * created.
     */
    private boolean overwriteExisting;

    private Composite clientArea;
    
    private Text txtSelectMacrosFile;

    private Text txtScope;
    
    private Button radApplyToWorkspace;
    private Button radSelectScope;
    private CheckboxTreeViewer treeScopeSelector;

    private Button chkOverwriteExisting;
    
    public MacrosFileSelectionPage(final Scope scope, final boolean importMode) {
        // Wraps the single scope in a mutable list and turns scope selection off, so the scope is
        // shown read-only.
        this(new LinkedList<Scope>(Arrays.asList(new Scope[] { scope })), false, importMode);
    }
    
    public MacrosFileSelectionPage(final List<Scope> scopes, final boolean isScopeSelectable, final boolean importMode){
        super(PAGE_NAME);
        
        this.scopes = scopes;
        this.isScopeSelectable = isScopeSelectable;
        this.importMode = importMode;

        // Starts incomplete because no file has been chosen yet.
        setPageComplete(false);
        
        setTitle(ProjectUIMessages.macrosFileSelectionPage_title);
        setMessage(importMode ?
                ProjectUIMessages.macrosFileSelectionPage_msg_import :
                ProjectUIMessages.macrosFileSelectionPage_msg_export);
    }
    
    public File getSelectedFile(){
        return selectedFile;
    }
    
    /**
     * Returns the wizard's list when scopes are fixed, or a single new Scope() for the workspace
     * option. For the tree option it returns one Scope per checked configuration that has a
     * matching configuration description; checked projects themselves are skipped. Returns null if
     * neither radio button is selected. It reads widgets, so it needs the UI thread and live
     * controls.
     */
    public List<Scope> getSelectedScopes() {
        if (!isScopeSelectable) {
            return scopes;
        } else if (radApplyToWorkspace.getSelection()) {
            return new LinkedList<Scope>(Arrays.asList(new Scope[] { new Scope() }));
        } else if (radSelectScope.getSelection()) {
            // The selected scopes are the selected configurations
            List<Scope> scopes = new LinkedList<Scope>();
            
            for (Object element : treeScopeSelector.getCheckedElements()) {
                if (element instanceof IBuildConfiguration) {
                    IBuildConfiguration buildConfiguration = (IBuildConfiguration) element;
                    // Looks the configuration up by name in the project's description, fetched
                    // with write set to false; a name with no match is skipped.
                    ICProjectDescription pd = CoreModel.getDefault().getProjectDescription(buildConfiguration.getProject(), false);
                    ICConfigurationDescription cd = pd.getConfigurationByName(buildConfiguration.getName());
                    if (cd != null) {
                        scopes.add(new Scope(cd));
                    }
                }
            }
            
            return scopes;
        }

        return null;
    }
    
    public boolean overwriteExisting() {
        return overwriteExisting;
    }
    
    @Override
    public void createControl(final Composite parent) {
        initializeDialogUnits(parent);
        
        clientArea = new Composite(parent, SWT.NONE);
        clientArea.setLayout(new GridLayout());
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setControl(clientArea);
            
        Composite cmpSelectionArea = new Composite(clientArea, SWT.NONE);
        cmpSelectionArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Three columns: label, text field and Browse button; the fixed-scope row added below
        // follows the same grid.
        GridLayout glCmpSelectionArea = new GridLayout(3, false);
        glCmpSelectionArea.marginWidth = 0;
        cmpSelectionArea.setLayout(glCmpSelectionArea);
        
        Label lbl = new Label(cmpSelectionArea, SWT.NONE);
        lbl.setText(ProjectUIMessages.macrosFileSelectionPage_macrosFile);

        txtSelectMacrosFile = new Text(cmpSelectionArea, SWT.BORDER);
        txtSelectMacrosFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Every keystroke revalidates the path and updates completeness.
        txtSelectMacrosFile.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                verifySelectedFile();
            }
        });
        
        Button btnBrowse = new Button(cmpSelectionArea, SWT.PUSH);
        btnBrowse.setText(CommonUIMessages.btnBrowse_label);
        btnBrowse.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowse), SWT.DEFAULT));
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(getShell(), importMode ? SWT.OPEN : SWT.SAVE);

                // Try to initialize the dialog with the text within the file text field.
                // If nothing is there, try to use the value from the previous invocation.
                String filterPath = txtSelectMacrosFile.getText().trim();
                // Example: if the field holds /work/a/vars.ini, the dialog opens in /work/a. An
                // empty field uses the stored folder, which is null before the first browse; a
                // bare file name also gives a null parent.
                if (filterPath.length() == 0) {
                    filterPath = getDialogSettings().get(BROWSE_FILTER_KEY);
                } else {
                    // The dialog opens in the folder of the file named in the field.
                    filterPath = new File(filterPath).getParent();
                }
                dialog.setFilterPath(filterPath);

                // Filter patterns offered in this order: vars.ini, files matching macro*.ini, then
                // all files.
                dialog.setFilterExtensions(new String [] {"vars.ini", "macro*.ini", "*.*"});
                String file = dialog.open();
                if (file != null) {
                    // Setting the text fires the modify listener, so a browsed file is validated
                    // the same way as typed input.
                    txtSelectMacrosFile.setText(file);
                    // Stores the chosen file's folder as the next filter path.
                    getDialogSettings().put(BROWSE_FILTER_KEY, new File(file).getParent());
                }
            }
        });

        if (isScopeSelectable) {
            CommonUIUtil.createSpace(clientArea);
            
            // Both radio buttons only trigger updateEnablement, which enables the tree while the
            // scope option is chosen.
            radApplyToWorkspace = new Button(clientArea, SWT.RADIO);
            radApplyToWorkspace.setText(ProjectUIMessages.macrosFileSelectionPage_applyToWorkspace);
            radApplyToWorkspace.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            radApplyToWorkspace.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateEnablement();
                }
            });

            // Select Scope
            radSelectScope = new Button(clientArea, SWT.RADIO);
            radSelectScope.setText(ProjectUIMessages.macrosFileSelectionPage_selectScope);
            radSelectScope.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            radSelectScope.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateEnablement();
                }
            });

            treeScopeSelector = new CheckboxTreeViewer(clientArea, SWT.MULTI | SWT.BORDER);
            treeScopeSelector.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            treeScopeSelector.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    try {
                        // Checking a project checks all of its configurations, and unchecking it
                        // unchecks them. Unchecking a configuration unchecks its project, but
                        // checking every configuration does not check the project again.
                        if (event.getElement() instanceof IProject) {
                            // Select/deselect all build configurations
                            for (IBuildConfiguration c : ((IProject) event.getElement()).getBuildConfigs()) {
                                treeScopeSelector.setChecked(c, event.getChecked());
                            }
                        } else if (event.getElement() instanceof IBuildConfiguration) {
                            if (!event.getChecked()) {
                                // Deselect parent project when a child is deselected
                                treeScopeSelector.setChecked(((IBuildConfiguration) event.getElement()).getProject(), false);
                            }
                        }
                    } catch (CoreException x) {
                        // Nothing to select
                    }

                    // Runs even when getBuildConfigs failed, so completeness follows the new check
                    // state.
                    updateEnablement();
                }
            });
        } else {
            // Fills the three grid columns: label, read-only text, and an empty label as a
            // placeholder under the Browse column.
            Label lblScope = new Label(cmpSelectionArea, SWT.NONE);
            lblScope.setText(ProjectUIMessages.macrosFileSelectionPage_scope);
            
            txtScope = new Text(cmpSelectionArea, SWT.BORDER);
            txtScope.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            txtScope.setEditable(false);

            new Label(cmpSelectionArea, SWT.NONE);
        }
        
        // The overwrite checkbox exists only in import mode.
        if (importMode) {
            CommonUIUtil.createSpace(clientArea);
            Composite cmp = new Composite(clientArea, SWT.NONE);
            cmp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            cmp.setLayout(new GridLayout());

            // Overwrite existing
            chkOverwriteExisting = new Button(cmp, SWT.CHECK);
            chkOverwriteExisting.setText(ProjectUIMessages.macrosFileSelectionPage_overwrite);
            chkOverwriteExisting.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Kept in a field so the wizard can read it after the page is done.
                    overwriteExisting = chkOverwriteExisting.getSelection();
                }
            });
        }

        // Initialize dialog controls with default selections
        initializeControls();

        // Prepare the page
        updateEnablement();
        
        Dialog.applyDialogFont(clientArea);
    }
    
    private void initializeControls() {
        if (isScopeSelectable) {
            // A first scope without a project selects the workspace option; otherwise the tree
            // option is selected and the scopes are pre-checked below.
            boolean applyToWorkspace = scopes.get(0).project == null;
            radApplyToWorkspace.setSelection(applyToWorkspace);
            radSelectScope.setSelection(!applyToWorkspace);
            
            treeScopeSelector.setContentProvider(new ITreeContentProvider() {
                @Override
                public boolean hasChildren(Object element) {
                    return element instanceof IProject;
                }

                @Override
                public Object[] getElements(Object inputElement) {
                    List<IProject> projects = new LinkedList<IProject>();
                    
                    // The top level lists only the workspace projects that
                    // ProjectCoreUtils.isCCSProject accepts; the input must be the workspace root.
                    for (IProject project : ((IWorkspaceRoot) inputElement).getProjects()) {
                        if (ProjectCoreUtils.isCCSProject(project)) {
                            projects.add(project);
                        }
                    }
                    
                    return projects.toArray();
                }
                
                @Override
                public Object[] getChildren(Object element) {
                    if (element instanceof IProject) {
                        try {
                            // A project's children are its build configurations, or null if they
                            // cannot be read.
                            return ((IProject) element).getBuildConfigs();
                        } catch (CoreException x) {
                            return null;
                        }
                    }
                    
                    return null;
                }
                
                @Override
                public Object getParent(Object element) {
                    if (element instanceof IBuildConfiguration) {
                        return ((IBuildConfiguration) element).getProject();
                    }
                    
                    return null;
                }
                
                @Override
                public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
                }
                
                @Override
                public void dispose() {
                }
            });
            
            treeScopeSelector.setLabelProvider(new LabelProvider() {
                @Override
                public Image getImage(Object element) {
                    if (element instanceof IProject) {
                        return PlatformUI.getWorkbench().getSharedImages().
                                getImage(ISharedImages.IMG_OBJ_PROJECT);
                    }
                    // Every non-project element gets the configuration image.
                    return ProjectUIImages.getImage(ProjectUIImages.IMG__CONFIGURATION);
                }
                
                @Override
                public String getText(Object element) {
                    if (element instanceof IProject) {
                        return ((IProject) element).getName();
                    }
                    // Non-project elements are cast to IBuildConfiguration, the only other type
                    // the content provider returns.
                    return ((IBuildConfiguration) element).getName();
                }
            });
            
            // The input is set after both providers are installed, and that fills the tree.
            treeScopeSelector.setInput(ResourcesPlugin.getWorkspace().getRoot());

            if (!applyToWorkspace) {
                // Pre-select projects and configurations
                for (Scope scope : scopes) {
                    // Checks each scope's project and every build configuration of that project.
                    treeScopeSelector.setChecked(scope.project, true);
                    try {
                        for (IBuildConfiguration bc : scope.project.getBuildConfigs()) {
                            treeScopeSelector.setChecked(bc, true);
                        }
                    } catch (CoreException x) {
                        // No build configurations
                    }
                }
            }
        } else {
            // Read-only mode shows the first scope's label.
            txtScope.setText(scopes.get(0).getLabel());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // The file field gets focus each time the page is shown.
            txtSelectMacrosFile.setFocus();
        }
    }

    private void verifySelectedFile() {
        String selectedFile = txtSelectMacrosFile.getText().trim();
        // Resets the message first, so an earlier error or warning clears when the text changes.
        setMessage(importMode ?
                ProjectUIMessages.macrosFileSelectionPage_msg_import :
                ProjectUIMessages.macrosFileSelectionPage_msg_export);
        this.selectedFile = null;

        // Empty text leaves selectedFile null without an error, so the page simply stays
        // incomplete.
        if (selectedFile.length() > 0) {
            File file = new File(selectedFile);
            // Import needs an existing regular file; a directory or a missing path gives an error
            // and no selection.
            if (importMode && !file.isFile()){
                setMessage(ProjectUIMessages.macrosFileSelectionPage_msg_fileNotFound, IMessageProvider.ERROR);
            } else if (!importMode && file.exists()) {
                setMessage(ProjectUIMessages.macrosFileSelectionPage_msg_fileExists, IMessageProvider.WARNING);
                this.selectedFile = file;
            } else {
                this.selectedFile = file;
            }
        }
        
        updateEnablement();
    }
    
    private void updateEnablement() {
        if (isScopeSelectable) {
            treeScopeSelector.getTree().setEnabled(radSelectScope.getSelection());
        }
        
        // Error messages block completion and warnings do not; a file is also required, and in
        // tree mode at least one checked element.
        boolean isPageComplete = getErrorMessage() == null && getMessageType() != IMessageProvider.ERROR;
        if (getSelectedFile() == null) {
            isPageComplete = false;
        }
        if (isScopeSelectable && radSelectScope.getSelection()) {
            // At least one configuration must be selected
            if (treeScopeSelector.getCheckedElements().length == 0) {
                isPageComplete= false;
            }
        }
        
        setPageComplete(isPageComplete);
    }

}
