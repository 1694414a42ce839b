/*
 * Warns the user when an imported CCS project's active configuration has no known device.
 * initialize registers a single listener with ProjectStateMonitor, and dispose removes it again;
 * both synchronize on the enum constant, and the listener field records whether the listener is
 * registered. The device check runs on the thread that reports the import, and only the warning
 * dialog is handed to the display thread.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Checks CCS projects brought in by a project import: when the device of the active configuration
 * is not known, the user is warned.
 */
public enum GeneralProjectImportWizardValidator {
    INSTANCE;

    /**
     * Non-null exactly while the listener is registered with the monitor.
     */
    private AProjectStateAdapter listener;

    /** Registers the check with the project state monitor. Touches no widgets. */
    public synchronized void initialize() {
        // A repeated initialize leaves the one registered listener in place.
        if (listener != null) {
            return;
        }
        listener = new AProjectStateAdapter() {
            @Override
            public void onProjectImported(ICProjectDescription description) {
                // Without a running workbench, as in a headless import, the check still runs but
                // no dialog is shown.
                if (hasUnknownDevice(description) && PlatformUI.isWorkbenchRunning()) {
                    String msg = NLS.bind(ProjectUIMessages.generalProjectImportWizardValidator_msg,
                            description.getProject().getName());
                    Display display = PlatformUI.getWorkbench().getDisplay();
                    // asyncExec puts the dialog on the UI thread without blocking the thread that
                    // reported the import.
                    display.asyncExec(() -> {
                        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                        // When no workbench window is active, the display's active shell becomes
                        // the parent.
                        MessageDialog.openWarning(window != null ? window.getShell() : display.getActiveShell(),
                                ProjectUIMessages.MessageBox_warningTitle, msg);
                    });
                }
            }
        };
        ProjectStateMonitor.INSTANCE.addListener(listener);
    }

    /** Unregisters the check (bundle stop). */
    public synchronized void dispose() {
        if (listener != null) {
            ProjectStateMonitor.INSTANCE.removeListener(listener);
            listener = null;
        }
    }

    /** @return true for a CCS project whose active configuration has no known device */
    static boolean hasUnknownDevice(ICProjectDescription description) {
        // A missing description or a project that is not a CCS project never counts as unknown.
        if (description == null || !ProjectCoreUtils.isCCSProject(description.getProject())) {
            return false;
        }
        ICConfigurationDescription active = description.getActiveConfiguration();
        IConfiguration cfg = active != null ? ManagedBuildManager.getConfigurationForDescription(active) : null;
        // true only when a managed-build configuration exists and has no device; no active
        // configuration, or none for it, gives false.
        return cfg != null && ProjectCoreUtils.getDevice(cfg) == null;
    }
}
