/*
 * Connects the resource explorer to the CCS project services: it imports, creates and builds
 * projects through ProjectImporter, ProjectCreator and ProjectBuilder, and answers queries about
 * ISA families, devices, imported and built projects and target connections. Import and create
 * calls can first ask the user where to put the project through the nested location dialog, then
 * run the service inside a progress dialog, reveal the result, open requested files and show any
 * issues the service callback gathered. The constructor fills the imported-project snapshot before
 * it computes build state from that snapshot, then registers a project state listener that
 * refreshes build state and notifies registered listeners. The name sets and the connection cache
 * are shared between the query methods and the threads that deliver project events.
 */
package com.ti.ccstudio.project.ui.internal.resexplorer;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.services.ProjectBuilder;
import com.ti.ccstudio.project.core.services.ProjectBuilder.ProjectBuildCommand;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.services.ProjectImporter;
import com.ti.ccstudio.project.core.services.ProjectImporter.ProjectImportCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.ccstudio.resource.explorer.IProjectDelegate;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.ui.internal.CommonUIMessages;
import com.ti.common.ui.util.CommonUIUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Project interfacing Delegate for the resource explorer.
 */
public class ResourceExplorerProjectDelegate implements IProjectDelegate {

    /**
     * Listeners told of every project change by onProjectChanged. The list is synchronized, and in
     * addition every add, remove and notification locks this delegate, so the list is never
     * changed while it is being walked.
     */
    private List<IProjectListener> listeners =
            Collections.synchronizedList(new ArrayList<IProjectListener>());

    /** Map of projects and their connections */
    private Map<IProject, SetupItem[]> fProjectConnections =
            Collections.synchronizedMap(new HashMap<IProject, SetupItem[]>());

    /** Set of all of the projects that have been imported. */
    private Set<String> fImportedProjects = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set of all of the projects that have been built.
     *
     * <p><strong>Note:</strong> Names of projects that are no longer imported are dropped from
     *    this set when {@link #getBuiltProjects()} is called.</p>
     */
    private Set<String> fBuiltProjects = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Prompts the user for a location to import the project.
     */
    static class LocationSelectionDialog extends Dialog {

        /** Dialog settings section */
        private static final String STG_SECTION = LocationSelectionDialog.class.getName();

        /** Dialog settings key for the last location used */
        private static final String STG__LAST_LOCATION = "LAST_LOCATION"; //$NON-NLS-1$

        /** Project name */
        final String projectName;

        /** Save into workspace radio button */
        private Button radSaveIntoWorkspace;

        /** Specify location  radio button */
        private Button radSpecifyLocation;

        /** Location text box */
        Text txtLocation;

        /** Browse button */
        private Button btnBrowse;

        /** Selected location. */
        private File selectedLocation;

        /** Dialog settings. */
        private IDialogSettings dialogSettings;

        /**
         * Creates a project location selection dialog with default location to save into workspace.
         *
         * @param parentShell The parent shell, or null to create a top-level shell
         * @param projectName the name of the project to import
         */
        LocationSelectionDialog(Shell parentShell, String projectName) {
            super(parentShell);

            // Settings live in a section named after this class inside the plugin's dialog
            // settings; the section is created on first use, so later get and put calls never see
            // a null section.
            this.projectName = projectName;
            IDialogSettings pluginDialogSettings = ProjectUIPlugin.getDefault().getDialogSettings();
            dialogSettings = pluginDialogSettings.getSection(STG_SECTION);
            if (dialogSettings == null) {
                dialogSettings = pluginDialogSettings.addNewSection(STG_SECTION);
            }
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);

            newShell.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_title);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite dialogArea = (Composite) super.createDialogArea(parent);

            GridLayout glDialogArea = new GridLayout();
            glDialogArea.marginHeight = glDialogArea.marginHeight * 2;
            glDialogArea.marginWidth = glDialogArea.marginWidth * 2;
            dialogArea.setLayout(glDialogArea);
            dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));

            // save into workspace
            radSaveIntoWorkspace = new Button(dialogArea, SWT.RADIO);
            radSaveIntoWorkspace.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace);
            // Both radio buttons re-run updateControls, which enables the location text and Browse
            // button only for the specify-location choice and recomputes whether OK is allowed.
            radSaveIntoWorkspace.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateControls();
                }
            });

            // specify location
            radSpecifyLocation = new Button(dialogArea, SWT.RADIO);
            radSpecifyLocation.setText(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation);
            radSpecifyLocation.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateControls();
                }
            });

            // Holds the location text and Browse button side by side in two columns; zero margins
            // keep it aligned with the radio buttons above.
            Composite cmpLocation = new Composite(dialogArea, SWT.NONE);
            cmpLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
                    | GridData.VERTICAL_ALIGN_CENTER));
            GridLayout glLocation = new GridLayout(2, false);
            glLocation.marginWidth = 0;
            glLocation.marginHeight = 0;
            cmpLocation.setLayout(glLocation);

            txtLocation = new Text(cmpLocation, SWT.BORDER);
            GridData gdLocation = new GridData(GridData.FILL_HORIZONTAL
                    | GridData.VERTICAL_ALIGN_CENTER);
            gdLocation.widthHint = 400;
            // The indent places the text visually under the specify-location radio button it
            // belongs to.
            gdLocation.horizontalIndent = 20;
            txtLocation.setLayoutData(gdLocation);
            // Every edit revalidates the typed path, so the OK button always reflects whether the
            // current text is a usable project location.
            txtLocation.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent event) {
                    updateControls();
                }
            });

            btnBrowse = new Button(cmpLocation, SWT.PUSH);
            btnBrowse.setText(CommonUIMessages.btnBrowse_label);
            btnBrowse.setLayoutData(new GridData(CommonUIUtil.computeWidthHint(btnBrowse),
                    SWT.DEFAULT));
            btnBrowse.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // need to prompt a directory as the location
                    DirectoryDialog dd = new DirectoryDialog(getShell());
                    // Without a usable typed path, browsing starts in the workspace root folder.
                    String filterPath = ResourcesPlugin.getWorkspace().getRoot().getLocation()
                            .toString();

                    // Walks up the typed path until it reaches a folder that exists; for
                    // C:/work/missing/blinky where only C:/work exists, browsing starts in
                    // C:/work. If no segment exists, the workspace root is kept.
                    if (!txtLocation.getText().trim().isEmpty()) {
                        // need to find the first directory that exists
                        IPath currentPath = Path.fromOSString(txtLocation.getText().trim());
                        while (!currentPath.isEmpty() && !currentPath.toFile().isDirectory()) {
                            currentPath = currentPath.removeLastSegments(1);
                        }

                        if (!currentPath.isEmpty()) {
                            filterPath = currentPath.toString();
                        }
                    }

                    dd.setFilterPath(filterPath);
                    String result = dd.open();

                    if (result != null) {
                        // The chosen folder is treated as the parent, and the project name is
                        // appended: picking C:/work for project blinky fills in C:/work/blinky.
                        IPath path = Path.fromOSString(result).append(projectName);
                        txtLocation.setText(path.toString());
                        updateControls();
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    // Default selection, such as pressing Enter on the button, behaves like a
                    // click.
                    widgetSelected(e);
                }
            });

            return dialogArea;
        }

        @Override
        protected Control createContents(Composite parent) {
            Control contents = super.createContents(parent);

            // Must run after super.createContents, because updateControls enables or disables the
            // OK button, which only exists once the button bar has been built.
            initializeControls();

            return contents;
        }

        /**
         * Initializes the controls based on the values saved in the dialog settings.
         */
        private void initializeControls() {
            // A missing, empty or blank stored value all count as no previous location, which
            // preselects saving into the workspace.
            String stg_lastLocation = dialogSettings.get(STG__LAST_LOCATION);
            if (stg_lastLocation != null) {
                stg_lastLocation = stg_lastLocation.trim();
                if (stg_lastLocation.isEmpty()) {
                    stg_lastLocation = null;
                }
            }

            radSaveIntoWorkspace.setSelection(stg_lastLocation == null);
            radSpecifyLocation.setSelection(stg_lastLocation != null);
            // The stored value is the parent folder chosen last time, so with C:/work stored and
            // project blinky the text starts as C:/work/blinky.
            txtLocation.setText(stg_lastLocation != null ? Path.fromOSString(stg_lastLocation)
                    .append(projectName).toString() : ""); //$NON-NLS-1$

            updateControls();
        }

        /**
         * Updates the availability of the certain controls based on the contents and state of other
         * controls.
         */
        final void updateControls() {
            boolean saveIntoWorkspace = radSaveIntoWorkspace.getSelection();
            boolean specifyLocation = !saveIntoWorkspace;

            txtLocation.setEnabled(specifyLocation);
            btnBrowse.setEnabled(specifyLocation);

            // Cleared on every update so that switching to the workspace or typing an invalid path
            // never leaves an earlier valid location behind.
            selectedLocation = null;

            if (specifyLocation) {
                // Focus and caret are moved only when the text is not already focused, so the
                // caret does not jump to the end while the user is typing in the middle.
                if (!txtLocation.isFocusControl()) {
                    txtLocation.setFocus();
                    txtLocation.setSelection(txtLocation.getText().length());
                }

                IPath locationPath = Path.fromOSString(txtLocation.getText());
                // The location is checked as for a new project (no project handle); only a path
                // that passes becomes the selected location.
                IStatus validationStatus = ResourcesPlugin.getWorkspace()
                        .validateProjectLocation(null, locationPath);

                if (validationStatus.isOK()) {
                    selectedLocation = new File(txtLocation.getText());
                }
            }

            // OK is allowed for the workspace choice, or for a specified location that passed
            // validation.
            getButton(IDialogConstants.OK_ID).setEnabled(
                    saveIntoWorkspace || selectedLocation != null);
        }

        @Override
        protected void okPressed() {
            // Remembers the parent folder, not the project folder, so the next dialog can append
            // whatever project name it is opened for; choosing the workspace clears the remembered
            // folder.
            dialogSettings.put(STG__LAST_LOCATION, selectedLocation != null ? selectedLocation
                    .getParent() : null);
            super.okPressed();
        }

        /**
         * Returns the user selected location for the project being imported.
         *
         * @return the selected location or <code>null</code> if save into workspace was selected.
         */
        public File getSelectedLocation() {
            // Meaningful only after the dialog closed with OK; null means the workspace was
            // chosen.
            return selectedLocation;
        }
    }

    /**
     * Constructs a ResourceExplorerProjectDelegate instance.
     */
    public ResourceExplorerProjectDelegate() {
       // Order matters: the imported-project snapshot must be filled first, because build state is
       // computed only for names in that snapshot.
       getImportedProjects();
       updateProjectsBuildArtifact();
        
        // After a build finishes or the active configuration changes, build state is recomputed
        // before listeners are told, so they read up-to-date built projects. Import, unload and
        // pre-build events only notify and leave the name sets unchanged.
        ProjectStateMonitor.INSTANCE.addListener(new AProjectStateAdapter() {
            @Override
            public void onProjectBuild_Post(ICProjectDescription project, int buildKind) throws CoreException {
                updateProjectBuildArtifact(project.getName());
                onProjectChanged();
            }

            @Override
            public void onActiveConfigurationChanged(ICProjectDescription project,
                    ICConfigurationDescription newActiveConfiguration,
                    ICConfigurationDescription previousActiveConfiguration) throws CoreException {
                updateProjectBuildArtifact(project.getName());
                onProjectChanged();
            }
            
            @Override
            public void onProjectImported(ICProjectDescription project) throws CoreException {
                onProjectChanged();
            }
            
            @Override
            public void onProjectUnloaded(IProject project) throws CoreException {
                onProjectChanged();
            }
            
            @Override
            public void onProjectBuild_Pre(ICProjectDescription project, int buildKind) throws CoreException {
                onProjectChanged();
            }
        });
    }

    @Override
    public IProject importProject(IPath projectLocation, final IPath openFile, boolean queryLocation) {
        // Configure the import command.
        final ProjectImportCommand cmd = new ProjectImportCommand(projectLocation);
        // By default the project is copied into the workspace and projects it references are
        // imported as well.
        cmd.copyIntoWorkspace = true;
        cmd.autoImportReferencedProjects = true;

        // Query location.
        if (queryLocation) {
            // The last segment of the source location is used as the project name shown in the
            // suggested path.
            LocationSelectionDialog d = new LocationSelectionDialog(getActiveShell(),
                    projectLocation.lastSegment());
            if (d.open() == Window.OK) {
                File newLocation = d.getSelectedLocation();
                // A null location means the workspace was chosen, so the copy-into-workspace
                // default stays.
                if (newLocation != null) {
                    cmd.copyIntoWorkspace = false;
                    cmd.copyIntoExternalLocation = Path.fromOSString(newLocation.getAbsolutePath());
                }
            }
            else {
                // Cancelling the location dialog aborts the import without touching the workspace.
                return null;
            }
        }

        // Prepare and show the progress monitor.
        final IProject[] pProject = new IProject[] { null };

        // The one-element array carries the result out of the anonymous runnable, which can only
        // capture final locals.
        try {
            final CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final Shell shell = window.getShell();
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Runs the import in a separate thread without a cancel button; any exception is
            // wrapped so that run rethrows it as an InvocationTargetException, caught below.
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        pProject[0] = ProjectImporter.INSTANCE.importProject(cmd, callback,
                                monitor);
                    }
                    catch (Exception x) {
                        throw new InvocationTargetException(x);
                    }
                }
            });

            // Provide feedback of successful projects and open file.
            if (pProject[0] != null) {
                // The new project is selected and revealed in the active workbench window.
                CommonUIUtil.selectAndReveal(pProject[0], window);

                if (openFile != null) {
                    // The file path is resolved relative to the project; a file that does not
                    // exist is not accessible and is silently skipped.
                    final IFile fileToOpen = pProject[0].getFile(openFile);
                    if (fileToOpen != null && fileToOpen.isAccessible()) {
                        // Opening the editor is posted to the UI thread to run after the current
                        // event; a failure there does not affect the import result.
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    IDE.openEditors(PlatformUI.getWorkbench()
                                            .getActiveWorkbenchWindow().getActivePage(),
                                            new IFile[] { fileToOpen });
                                }
                                catch (Exception x) {
                                    // Ignore as this is not critical.
                                }
                            }
                        });
                    }
                }
            }

            // Provide feedback of errors or warnings.
            if (!callback.issues.isEmpty()) {
                // Issues are shown even when a project was returned, so warnings reach the user
                // alongside a successful import.
                showIssues(CommonProjectUIMessages.summaryDialog_msg_projectImport,
                        callback.getMultiStatus(), shell);
            }
        }
        catch (InvocationTargetException itx) {
            // The wrapped cause, not the wrapper, is logged; the method then returns null because
            // pProject[0] was never set.
            ProjectUIPlugin.log(itx.getCause());
        }
        catch (InterruptedException e) {
            // Dead code when cancelable is set to false in
            // ProgressMonitorDialog.run(...)
        }
        // Null when the user cancelled, the importer returned nothing or it threw.
        return pProject[0];
    }

    public IProject createProject(final String projectName, String deviceName,
            IPath sourceDir, final IPath openFile, boolean queryLocation) {
        // Prepare the creation command.
        final CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(projectName,
                Device.getInstance(deviceName));

        // Query location.
        if (queryLocation) {
            LocationSelectionDialog d = new LocationSelectionDialog(getActiveShell(), projectName);
            if (d.open() == Window.OK) {
                File newLocation = d.getSelectedLocation();
                if (newLocation != null) {
                    // Only set when the user specified a folder; otherwise the command keeps its
                    // own default location.
                    cmd.location = Path.fromOSString(newLocation.getAbsolutePath());
                }
            }
            else {
                return null;
            }
        }

        // Copy Sources (Example Import).
        if (sourceDir != null) {
            // Every file under the source folder is added with its destination folder. For folder
            // blinky holding main.c and src/a.c, main.c goes to blinky and a.c goes to blinky/src,
            // so the folder's own name becomes the first destination segment.
            File dir = sourceDir.toFile();
            Map<IPath, IPath> filesToCopy = getFiles(dir, new Path(""));
            for (Entry<IPath, IPath> e : filesToCopy.entrySet()) {
                cmd.copyFile(e.getKey().toFile().toURI(), e.getValue(), null);
            }
        }

        // Prepare and show the progress monitor.
        final IProject[] pProject = new IProject[] { null };

        try {
            final CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final Shell shell = window.getShell();
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Same threading and error wrapping as in importProject: a worker thread, no cancel
            // button, exceptions surfaced as InvocationTargetException.
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        pProject[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback,
                            monitor);
                    }
                    catch (Exception x) {
                        throw new InvocationTargetException(x);
                    }
                }
            });

            // Provide feedback of successful projects and open file.
            if (pProject[0] != null) {
                CommonUIUtil.selectAndReveal(pProject[0], window);

                if (openFile != null) {
                    final IFile fileToOpen = pProject[0].getFile(openFile);
                    if (fileToOpen != null && fileToOpen.isAccessible()) {
                        Display.getDefault().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    IDE.openEditors(PlatformUI.getWorkbench()
                                            .getActiveWorkbenchWindow().getActivePage(),
                                            new IFile[] { fileToOpen });
                                }
                                catch (Exception x) {
                                    // Ignore as this is not critical.
                                }
                            }
                        });
                    }
                }
            }

            // Provide feedback of errors or warnings.
            if (!callback.issues.isEmpty()) {
                showIssues(CommonProjectUIMessages.summaryDialog_msg_projectCreation,
                        callback.getMultiStatus(), shell);
            }
        }
        catch (InvocationTargetException itx) {
            ProjectUIPlugin.log(itx.getCause());
        }
        catch (InterruptedException e) {
            // Dead code when cancellable is set to false in ProgressMonitorDialog.run(...)
        }
        // Null when the user cancelled, creation produced nothing or it threw.
        return pProject[0];
    }

    public IProject createProjectFromSpec(IPath projectSpecFile, final String projectName,
            String deviceName, boolean queryLocation) {
        // Prepare the creation command.
        final CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(
                projectSpecFile.toFile(), Device.getInstance(deviceName));

        // The explicit name is what the existing-project check and the location dialog use.
        cmd.name = projectName;
        // Wizard component flags used for the creation.
        cmd.wizardFlags = 62;

        // Query location.
        if (queryLocation) {
            LocationSelectionDialog d = new LocationSelectionDialog(getActiveShell(), projectName);
            if (d.open() == Window.OK) {
                File newLocation = d.getSelectedLocation();
                if (newLocation != null) {
                    cmd.location = Path.fromOSString(newLocation.getAbsolutePath());
                }
            }
            else {
                return null;
            }
        }

        // Prepare and show the progress monitor.
        final IProject[] pProject = new IProject[] { null };

        try {
            final CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final Shell shell = window.getShell();

            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();
            // A project with the same name already in the workspace is revealed and reported
            // instead of being created again; nothing is created and null is returned.
            IProject existingProject = root.getProject(cmd.name);
            if (existingProject.exists()) {
                CommonUIUtil.selectAndReveal(existingProject, window);
                MessageDialog
                        .openInformation(
                                shell,
                                ProjectUIMessages.resourceExplorerProjectDelegate_title_importingExample,
                                NLS.bind(ProjectUIMessages.resourceExplorerProjectDelegate_msg_projectAlreadyImported,
                                        cmd.name));
                return null;
            }

            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Runs creation in a worker thread with no cancel button, as in the other creation
            // paths.
            dialog.run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        pProject[0] = ProjectCreator.INSTANCE.createCCSProject(cmd, callback,
                                monitor);
                    }
                    catch (Exception x) {
                        throw new InvocationTargetException(x);
                    }
                }
            });

            // Provide feedback of successful projects and open file.
            if (pProject[0] != null) {
                CommonUIUtil.selectAndReveal(pProject[0], window);

                // Open the files requested by the creation command.
                final Set<IFile> filesToOpen = cmd.getFilesToOpen();
                // The files to open are only known after creation, since the command collects them
                // while the project is built from the spec.
                if (!filesToOpen.isEmpty()) {
                    Display.getDefault().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                IDE.openEditors(PlatformUI.getWorkbench()
                                        .getActiveWorkbenchWindow().getActivePage(),
                                        filesToOpen.toArray(new IFile[filesToOpen.size()]));
                            }
                            catch (Exception x) {
                                // Ignore as this is not critical.
                            }
                        }
                    });
                }
            }

            // Provide feedback of errors or warnings.
            if (!callback.issues.isEmpty()) {
                // Delete the project if the creation ended with an error.
                if (callback.getMultiStatus().getSeverity() == IStatus.ERROR
                        && pProject[0] != null) {
                    // A creation that ended in error severity removes the half-made project along
                    // with its content on disk; warnings alone keep the project.
                    pProject[0].delete(IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
                }
                showIssues(CommonProjectUIMessages.summaryDialog_msg_projectCreation,
                        callback.getMultiStatus(), shell);
            }
        }
        catch (InvocationTargetException itx) {
            ProjectUIPlugin.log(itx.getCause());
        }
        catch (CoreException cx) {
            // Reached when deleting the failed project throws; the error is logged and the method
            // still returns the project handle.
            ProjectUIPlugin.log(cx);
        }
        catch (InterruptedException e) {
            // Dead code when cancellable is set to false in ProgressMonitorDialog.run(...)
        }
        return pProject[0];
    }

    public void buildProject(String projectName) {
        // The handle is obtained even for a name with no project; the builder receives it as is.
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        final ProjectBuildCommand cmd = new ProjectBuildCommand(project);

        try {
            final CommonServiceCallback callback = new CommonServiceCallback(IStatus.WARNING);
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final Shell shell = window.getShell();

            // The project is revealed before the build starts, so the user sees which project is
            // being built.
            CommonUIUtil.selectAndReveal(project, window);
            ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
            // Unlike the other operations this one is cancellable; cancelling surfaces as the
            // InterruptedException handled below.
            dialog.run(true, true, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        ProjectBuilder.INSTANCE.buildProjects(cmd, callback, monitor);
                    }
                    catch (Exception x) {
                        throw new InvocationTargetException(x);
                    }
                }
            });

            // Provide feedback of errors or warnings.
            if (!callback.issues.isEmpty()) {
                // Build issues collected by the callback are shown after the progress dialog
                // closes.
                showIssues(CommonProjectUIMessages.summaryDialog_msg_projectBuild,
                        callback.getMultiStatus(), shell);
            }
        }
        catch (InvocationTargetException itx) {
            ProjectUIPlugin.log(itx.getCause());
        }
        catch (InterruptedException e) {
            // The build was cancelled; nothing to report.
        }
    }

    public String[] getIntalledISAFamily() {
        // Collects the name of each known ISA family, in the order the family set iterates.
        List<String> ISAFamilies = new ArrayList<String>();
        Set<ISAFamily> families = ISAFamily.getInstances();

        for (ISAFamily family : families) {
            ISAFamilies.add(family.getName());
        }
        return ISAFamilies.toArray(new String[0]);
    }

    public String[] getDeviceVariants(String isa) {

        List<String> deviceList = new ArrayList<String>();

        Set<ISAFamily> families = ISAFamily.getInstances();
        for (ISAFamily family : families) {
            // Matching ignores case, so "msp430" and "MSP430" select the same family; an unknown
            // name yields an empty array.
            if (family.getName().equalsIgnoreCase(isa)) {
                Set<Device> devices = Device.getInstances(family);
                for (Device device : devices) {
                    deviceList.add(device.getName());
                }
            }
        }
        return deviceList.toArray(new String[0]);
    }

    public String[] getImportedProjects() {
        // Each call replaces the snapshot with a new set, so getBuiltProjects prunes against the
        // names found by the most recent call.
        fImportedProjects = new HashSet<String>();

        final IWorkspace ws = ResourcesPlugin.getWorkspace();
        try {
            // The scan runs under the workspace build rule with AVOID_UPDATE, so it waits for
            // operations holding that rule and batches resource change notifications until it
            // finishes.
            ws.run(new IWorkspaceRunnable() {
                @Override
                public void run(IProgressMonitor monitor) throws CoreException {
                    for (IProject project : ws.getRoot().getProjects()) {
                        // Only CCS projects are counted; other workspace projects never appear in
                        // the snapshot.
                        if (ProjectCoreUtils.isCCSProject(project)) {
                            fImportedProjects.add(project.getName());
                        }
                    }
                }
            }, ws.getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, null);
        }
        catch (CoreException e) {
            // Return the projects collected so far.
        }
        return fImportedProjects.toArray(new String[0]);
    }
    
    /**
     * Updates the build artifact information for the specified project.
     * 
     * @param name the name of the project to check the build artifact for
     */
    private void updateProjectBuildArtifact(String name) {
        // Unknown or non-CCS names are ignored and leave the built set unchanged.
        IProject project = getProject(name);
            
        if(project == null) {
            return;
        }
        
        try {
            // Counts as built only when no error marker exists anywhere in the project and the
            // build artifact is present. With no markers at all the severity is -1, and warnings
            // (1) are below error (2), so both still qualify.
            if(project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR &&
                  ProjectCoreUtils.isProjectBuilt(project)) {
                fBuiltProjects.add(name);
                return;
            }
        } catch (CoreException t) {
            // ignore; the project is then treated as not built
        }
        
        // Reached when errors exist, the artifact is missing or the check threw.
        fBuiltProjects.remove(name);
    }
    
    /**
     * Updates the build artifact information for all currently imported projects.
     */
    private void updateProjectsBuildArtifact() {
        // Only names in the current imported snapshot are checked, so it must be filled first.
        for(String name : fImportedProjects) {
            updateProjectBuildArtifact(name);
        }
    }

    public String[] getBuiltProjects() {
        // Drop built projects that are no longer imported. The set is locked while it is walked,
        // since build events update it from other threads.
        synchronized (fBuiltProjects) {
            // Names absent from the latest imported snapshot are removed here, so a project that
            // was unloaded stops being reported as built once getImportedProjects has been called
            // again.
            for(Iterator<String> it = fBuiltProjects.iterator(); it.hasNext();) {
                String project = it.next();
                if(!fImportedProjects.contains(project)) {
                    it.remove();
                }
            }
        }
        
        // toArray on the synchronized set takes the set's own lock, giving a consistent copy.
        return fBuiltProjects.toArray(new String[0]);
    }

    public String[] getAvailableConnections(String projectName) {
        // Non-CCS or unknown projects have no connections, so an empty array is returned instead
        // of null.
        IProject project = getProject(projectName);
        if (project == null)
            return new String[0];

        SetupItem[] setupItems = ProjectCoreUtils.getAvailableConnections(project);
        String[] connections = new String[setupItems.length];
        // The setup items are cached per project so that setConnection can map a chosen name back
        // to its item; each call overwrites the earlier entry.
        fProjectConnections.put(project, setupItems);

        for (int i = 0; i < setupItems.length; i++) {
            // The returned names follow the order of the setup items.
            connections[i] = setupItems[i].name;
        }

        return connections;
    }

    public String getConnection(String projectName) {
        IProject project = getProject(projectName);
        if (project == null)
            return null;

        // Returns null both for unknown projects and for projects with no connection set.
        SetupItem connection = ProjectCoreUtils.getConnection(project);
        if (connection != null) {
            return connection.name;
        }
        return null;
    }

    public void setConnection(String projectName, String connection) {
        IProject project = getProject(projectName);
        if (project == null)
            return;
        // Refreshes the cache first, so the lookup below always uses the current list and the map
        // entry exists for this project.
        getAvailableConnections(projectName);

        for (SetupItem setupItem : fProjectConnections.get(project)) {
            // Names must match exactly; the first match is applied, and with no match the
            // project's connection is left as it was.
            if (setupItem.name.equals(connection)) {
                ProjectCoreUtils.setConnection(project, setupItem);
                break;
            }
        }
    }

    /**
     * Returns file map from a File or recursively from a folder
     * 
     * @param file the file or folder to collect
     * @param parent the parent path of the file
     * @return the fileMap of source file and its destination file
     */
    private Map<IPath, IPath> getFiles(File file, IPath parent) {
        // Builds a map from each file's absolute path to the folder path it should be copied into,
        // relative to the project.
        Map<IPath, IPath> files = new HashMap<IPath, IPath>();
        
        // Directories contribute nothing themselves; their own name is appended to the destination
        // path of everything beneath them.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                files.putAll(getFiles(f, parent.append(file.getName())));
            }

            return files;
        }
        // A plain file maps to its parent path; passed directly as the top-level argument with an
        // empty parent, it maps to the empty path.
        files.put(new Path(file.getAbsolutePath()), parent);

        return files;
    }

    /**
     * Gets the project with the given name {@code projectName}.
     * 
     * <p><strong>Note:</strong> this method ignores projects that are not CCS managed.</p>
     * 
     * @param projectName the name of the project to find
     * 
     * @return {@link IProject} for the {@code projectName} otherwise {@code null}
     */
    private IProject getProject(String projectName) {
        // The workspace returns a handle even for names with no project; isCCSProject filters both
        // those and non-CCS projects.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (ProjectCoreUtils.isCCSProject(project)) {
            return project;
        }

        return null;
    }

    /**
     * Shows the given issue status in a message dialog.
     * 
     * @param message The exception message
     * @param status The multi-status.
     * @param shell The parent shell.
     */
    private static void showIssues(String message, IStatus status, Shell shell) {
        // The multi-status is shown under the shared summary title with the operation-specific
        // message.
        ErrorDialog.openError(shell, CommonProjectUIMessages.summaryDialog_title, message, status);
    }
    
    /**
     * Locked on this delegate like addProjectListener and removeProjectListener, so the list
     * cannot change during the loop. A failing listener is skipped so the remaining listeners are
     * still notified.
     */
    private synchronized void onProjectChanged() {
        for(IProjectListener listener : listeners) {
            try {
                listener.onProjectChanged();
            }
            catch(Throwable t) {
            }
        }
    }

    @Override
    public synchronized void addProjectListener(IProjectListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void removeProjectListener(IProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gets the active shell.
     *
     * @return the active shell
     */
    private static Shell getActiveShell() {
        // With no active workbench window, falls back to the display's active shell, which may be
        // null and then gives the dialog a top-level shell.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null) {
            return window.getShell();
        }
        return PlatformUI.getWorkbench().getDisplay().getActiveShell();
    }
}
