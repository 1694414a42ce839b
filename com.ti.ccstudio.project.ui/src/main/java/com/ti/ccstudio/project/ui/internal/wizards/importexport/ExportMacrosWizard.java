/*
 * Export wizard that writes the macros of one Scope to a file the user picks. The constructor
 * fixes the scope and binds a dialog-settings section that is kept between openings. addPages
 * builds a single MacrosFileSelectionPage in export mode. performFinish reads the page's file and
 * runs a MacroExporter in a forked, cancelable progress operation.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.core.internal.variables.MacroExporter;
import com.ti.ccstudio.project.core.internal.variables.MacroExporter.Scope;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportMacrosWizard extends Wizard implements IExportWizard {

    /**
     * Name of the dialog-settings section; the page stores its last browse folder in it.
     */
    private static final String EXPORT_MACROS_SECTION = "CCE.ExportMacrosWizard";

    private final Scope scope;
    
    private MacrosFileSelectionPage fileSelectionPage;
    
    /**
     * Falls back to a Scope made with no arguments.
     */
    public ExportMacrosWizard() {
        this(new Scope());
    }
    
    public ExportMacrosWizard(final Scope scope) {
        this.scope = scope;
        
        setWindowTitle(ProjectUIMessages.exportMacrosWizard_title);
        setNeedsProgressMonitor(true);

        IDialogSettings workbenchSettings = ProjectUIPlugin.getDefault().getDialogSettings();

        // Reuses the section if an earlier opening created it, otherwise adds it, so settings
        // carry over.
        IDialogSettings wizardSettings = workbenchSettings.getSection(EXPORT_MACROS_SECTION);
        if (wizardSettings == null) {
            wizardSettings = workbenchSettings.addNewSection(EXPORT_MACROS_SECTION);
        }

        setDialogSettings(wizardSettings);
    }
    
    /**
     * The selection is ignored; the export always uses the scope given to the constructor.
     */
    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
    }

    @Override
    public void addPages() {
        // Export mode (false) gives the page a save dialog, a warning rather than an error for an
        // existing file, and a read-only scope field.
        addPage(fileSelectionPage = new MacrosFileSelectionPage(scope, false));
    }
    
    @Override
    public boolean performFinish() {
        // Null while the text field is empty or invalid; the page stays incomplete then, and
        // returning false keeps the wizard open.
        final File selectedFile = fileSelectionPage.getSelectedFile();
        if (selectedFile == null) {
            return false; // Nothing to do!
        }
        
        try {
            // Runs on a separate thread (fork = true) and can be cancelled; exceptions from the
            // exporter are wrapped so run rethrows them here.
            getContainer().run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    try {
                        MacroExporter macroExporter = new MacroExporter(selectedFile, scope);
                        macroExporter.run(monitor);
                    } catch (Exception x) {
                        throw new InvocationTargetException(x);
                    }
                }
            });
        } catch (Exception x) {
            // Any failure, including cancellation, is only logged, and the method still returns
            // true so the wizard closes.
            ProjectUIPlugin.log(x);
        }

        return true;
    }
}
