/*
 * Import wizard that reads macros from a file into one or more Scopes. The constructor seeds the
 * scope list with one scope. When the scope is selectable, init replaces that scope with scopes
 * derived from the workbench selection. addPages hands this same list to the
 * MacrosFileSelectionPage, which uses it to preset its radio buttons and checked tree items.
 * performFinish asks the page for the file, the chosen scopes and the overwrite flag, then runs
 * one MacroImporter per scope in a forked progress operation.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.core.internal.variables.MacroExporter.Scope;
import com.ti.ccstudio.project.core.internal.variables.MacroImporter;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ImportMacrosWizard extends Wizard implements IImportWizard {
    
    private static final String IMPORT_MACROS_SECTION = "CCE.ImportMacrosWizard";
    
    /**
     * When false, init keeps the constructor's scope and the page shows it read-only.
     */
    private final boolean isScopeSelectable;
    private final List<Scope> scopes;
    
    private MacrosFileSelectionPage fileSelectionPage;
    
    public ImportMacrosWizard(){
        this(new Scope(), true);
    }
    
    public ImportMacrosWizard(final Scope scope, final boolean isScopeSelectable) {
        // A mutable LinkedList, because init clears and refills it; the fixed-size list from
        // Arrays.asList alone does not support clear.
        this.scopes = new LinkedList<Scope>(Arrays.asList(new Scope[] { scope }));
        this.isScopeSelectable = isScopeSelectable;
                
        setWindowTitle(ProjectUIMessages.importMacrosWizard_title);
        setNeedsProgressMonitor(true);

        IDialogSettings workbenchSettings = ProjectUIPlugin.getDefault().getDialogSettings();

        IDialogSettings wizardSettings = workbenchSettings.getSection(IMPORT_MACROS_SECTION);
        if (wizardSettings == null) {
            wizardSettings = workbenchSettings.addNewSection(IMPORT_MACROS_SECTION);
        }

        setDialogSettings(wizardSettings);
    }
    
    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        // A null or empty selection keeps the constructor's scope.
        if (isScopeSelectable && selection != null && !selection.isEmpty()) {
            scopes.clear();
            
            // Example: selecting a configuration description and a file yields two scopes, one for
            // the configuration and one for the file's project. Duplicates are not removed, so two
            // files in one project give two scopes for that project.
            for (Object o : selection.toList()) {
                if (o instanceof ICConfigurationDescription) {
                    scopes.add(new Scope((ICConfigurationDescription) o));
                } else if (o instanceof IResource) {
                    scopes.add(new Scope(((IResource) o).getProject()));
                } else if (o instanceof IAdaptable) {
                    // Other adaptable objects count only if they adapt to a resource; anything
                    // else is skipped.
                    IResource r = ProjectCoreUtils.adaptToIResource((IAdaptable) o);
                    if (r != null) {
                        scopes.add(new Scope(r.getProject()));
                    }
                }
            }
            
            // Falls back to the default scope, so the list is never empty when the page reads its
            // first element.
            if (scopes.isEmpty()) {
                scopes.add(new Scope());
            }
        }
    }
    
    @Override
    public void addPages() {
        // The list is passed by reference; the page reads its first element to choose the initial
        // radio button.
        addPage(fileSelectionPage = new MacrosFileSelectionPage(scopes, isScopeSelectable, true));
    }
    
    @Override
    public boolean performFinish() {
        final File selectedFile = fileSelectionPage.getSelectedFile();
        if (selectedFile == null) {
            return false; // Nothing to do!
        }
        
        // Read on the UI thread before forking, because getSelectedScopes reads SWT widgets, which
        // the worker thread must not touch.
        final List<Scope> selectedScopes = fileSelectionPage.getSelectedScopes();
        final boolean overwriteExisting = fileSelectionPage.overwriteExisting();
        
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    // One work unit per scope, each handed to its importer through a
                    // SubProgressMonitor; three scopes give a total of 3.
                    monitor.beginTask(ProjectUIMessages.importMacrosWizard_title, selectedScopes.size());
                    try {
                        // The first failing importer ends the loop, so scopes after it are not
                        // imported.
                        for (Scope scope : selectedScopes) {
                            MacroImporter macroImporter = new MacroImporter(selectedFile, scope, overwriteExisting);
                            macroImporter.run(new SubProgressMonitor(monitor, 1));
                        }
                    } catch (Exception x) {
                        throw new InvocationTargetException(x);
                    } finally {
                        // done is called on success and failure alike.
                        monitor.done();
                    }
                }
            });
        } catch (Exception x) {
            // Errors are logged, and true is returned so the wizard closes.
            ProjectUIPlugin.log(x);
        }
        
        return true;
    }
}
