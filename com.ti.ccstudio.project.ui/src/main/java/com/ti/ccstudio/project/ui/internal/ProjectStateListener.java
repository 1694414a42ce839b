/*
 * Reacts to build, create and import events for CCS projects in the Eclipse workbench. After a
 * build it keeps a linked file for a build artifact that lies outside the project, and touches the
 * project after a clean build. It then opens the Problems or Advice view according to the
 * project's problem markers, and warns once per cancelled build unless the user hid that warning.
 * On project creation and import it restores the active part from a maximized or minimized state.
 * All view and dialog work is posted to the display thread with asyncExec, so the build thread
 * never blocks on it.
 */
package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

public class ProjectStateListener extends AProjectStateAdapter {

    /**
     * Key in the plugin preference store that holds the dialog's "do not show again" toggle; the
     * cancel warning is skipped while it is true.
     */
    private static final String PREF__HIDE_BUILD_CANCEL_WARNING = "HIDE_BUILD_CANCEL_WARNING"; //$NON-NLS-1$

    /*
     * @see com.ti.common.project.core.internal.events.AProjectStateAdapter#onProjectBuild_Post(org.eclipse.cdt.core.settings.model.ICProjectDescription, int)
     */
    @Override
    public void onProjectBuild_Post(ICProjectDescription projectDescription, int buildKind)
            throws CoreException {
        // Without a workbench nothing below runs, not even the link handling, since the later
        // steps open views and dialogs.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }

        IProject project = projectDescription.getProject();
        // Projects that are not CCS projects get none of the handling below.
        if (!ProjectCoreUtils.isCCSProject(project)) {
            return;
        }
        // create link

        IPath buildArtifactPath = CTIProjectCoreUtils.getBuildArtifactLocation(project);

        // A null or empty location skips only the link handling; the clean-build touch, the views
        // and the cancel warning still follow.
        if (buildArtifactPath != null && !buildArtifactPath.isEmpty()) {
            // get active configuration
            ICConfigurationDescription activeConfiguration = projectDescription.getActiveConfiguration();
            // The link keeps this fixed relative path as its raw location rather than the
            // artifact's absolute path. The check below relies on it to recognise links made
            // here.
            IPath buildArtifactStub = new Path("EXTERNAL_BUILD_ARTIFACT"); //$NON-NLS-1$
            // The link lives in the folder named after the active configuration and takes the
            // artifact's file name, e.g. an artifact /ext/out/app.out in configuration Debug gives
            // Debug/app.out.
            IFolder buildDirectoryFolder = project.getFolder(activeConfiguration.getName());
            // This handle is used both to create the link when the artifact is outside the project
            // and to find an old link when it is inside.
            IFile buildArtifactFile = buildDirectoryFolder.getFile(buildArtifactPath.lastSegment());

            // if the build artifact lies outside the project
            if (!project.getLocation().isPrefixOf(buildArtifactPath)) {
                // A link is made only once the outside artifact really exists on disk.
                if (buildArtifactPath.toFile().exists()) {
                    // and not already there
                    if (!buildArtifactFile.exists() || !buildArtifactFile.isLinked()) {
                        // The link points at the stub path, not at buildArtifactPath;
                        // ALLOW_MISSING_LOCAL permits that location to be absent, and REPLACE lets
                        // an existing link of the same name be overwritten.
                        buildArtifactFile.createLink(buildArtifactStub, IResource.REPLACE
                                | IResource.ALLOW_MISSING_LOCAL, null);
                        // also please, set it as derived!
                        buildArtifactFile.setDerived(true, null);
                    }
                }
            } // if inside the project
            else {
                // check if linked file is present
                if (buildArtifactFile.isLinked()) {
                    // Only a link whose raw location is the stub is removed, so a link the user
                    // made under the same name survives once the artifact moves inside the
                    // project.
                    if (buildArtifactStub.equals(buildArtifactFile.getRawLocation())) {
                        buildArtifactFile.delete(true, null);
                    }

                }

            }

            // refresh folder
            buildDirectoryFolder.refreshLocal(IResource.DEPTH_ONE, null);
        }

        if (buildKind == IncrementalProjectBuilder.CLEAN_BUILD) {
            // Touching the project fires a resource change event for it after the clean.
            project.touch(null);
        }

        // Do not open/show problems view on an auto build while auto-building is off
        if (buildKind != IncrementalProjectBuilder.AUTO_BUILD
                || ResourcesPlugin.getWorkspace().isAutoBuilding()) {

            // Takes the highest severity over all problem markers, subtypes included, in the whole
            // project; a warning or an error opens the Problems view.
            int maxProblemSeverity = project.findMaxProblemSeverity(IMarker.PROBLEM, true,
                    IResource.DEPTH_INFINITE);
            if (maxProblemSeverity >= IMarker.SEVERITY_WARNING) {
                showMarkersView("org.eclipse.ui.views.ProblemView", maxProblemSeverity, project); //$NON-NLS-1$
            }

            // Display advice view.
            IMarker[] markers = project.findMarkers(IMarker.PROBLEM, true,
                    IResource.DEPTH_INFINITE);
            for (IMarker m : markers) {
                // getAttribute returns an Object, so it is compared with a boxed Integer; a marker
                // without a severity (null) does not match. The first info marker opens the Advice
                // view and the break stops the loop.
                if (Integer.valueOf(IMarker.SEVERITY_INFO).equals(m.getAttribute(IMarker.SEVERITY))) {
                    // The project-wide maximum is passed here too, so with errors present
                    // showMarkersView still raises the Problems view rather than Advice.
                    showMarkersView("com.ti.ccstudio.project.ui.views.AdviceView", maxProblemSeverity, project); //$NON-NLS-1$
                    break;
                }
            }
        }

        // Detect and warn when a build is cancelled.
        if (project.equals(CCSBuildRunner.wasLastBuildCancelled)) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

                /*
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    IPreferenceStore ps = ProjectUIPlugin.getDefault().getPreferenceStore();
                    // doHide is false whenever the dialog opens, so the toggle always starts
                    // unchecked.
                    boolean doHide = ps.getBoolean(PREF__HIDE_BUILD_CANCEL_WARNING);
                    if (doHide) {
                        return;
                    }

                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    if (window == null) {
                        return;
                    }

                    MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(
                            window.getShell(), ProjectUIMessages.MessageBox_warningTitle,
                            NLS.bind(ProjectUIMessages.projectStateListener_msg_buildCancelled,
                                    project.getName()), ProjectUIMessages.MessageBox_doNotShowAgain,
                            doHide, null, null);
                    // Whatever the user ticked is saved, so checking the box suppresses every
                    // later cancel warning.
                    doHide = dialog.getToggleState();
                    ps.setValue(PREF__HIDE_BUILD_CANCEL_WARNING, doHide);
                }
            });

        }

    }

    /**
     * I get activewindow if possible, else I get the first WB window. if there is a non-null window
     * then I get active page > active part reference and set part state to restored.
     */
    private void zoomOut() {
        // Any exception is ignored, including the out-of-bounds one when there is no workbench
        // window at all, so creation and import go on.
        try {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (window == null) {
                // try first WorkbenchWindow
                window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
            }
            if (window != null) {
                IWorkbenchPage page = window.getActivePage();
                if (page != null) {
                    IWorkbenchPartReference ref = page.getActivePartReference();
                    if (ref != null) {
                        // STATE_RESTORED brings a maximized or minimized active part back to its
                        // normal size.
                        page.setPartState(ref, IWorkbenchPage.STATE_RESTORED);
                    }
                }
            }

        } catch (Exception e) {
            // disregard
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ti.common.project.core.internal.events.AProjectStateAdapter#onProjectCreated(org.eclipse.cdt.core.settings.model.ICProjectDescription)
     */
    @Override
    public void onProjectCreated(ICProjectDescription projectDescription) throws CoreException {
        // restore the active part on TI Project creation
        zoomOut();
    }

    /*
     * (non-Javadoc)
     * @see com.ti.common.project.core.internal.events.AProjectStateAdapter#onProjectImported(org.eclipse.cdt.core.settings.model.ICProjectDescription)
     */
    @Override
    public void onProjectImported(ICProjectDescription project) throws CoreException {
        // restore the active part on TI Project importing
        zoomOut();
    }

    /**
     * Raises a markers view with maxProblemSeverity choosing which one comes to the front, and
     * then shows the project in Project Explorer.
     */
    private void showMarkersView(final String markersViewId, final int maxProblemSeverity,
            final IProject project) {

        // The user preference for auto-showing views gates both the Problems and the Advice view.
        if (!ProjectUIPreferences.getAutoShowProblemsView()) {
            return;
        }

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            /*
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (window == null) {
                    return;
                }

                IWorkbenchPage page = window.getActivePage();
                if (page == null) {
                    return;
                }

                // Views are changed only when that perspective is the active page's perspective.
                if (!"com.ti.ccstudio.TICPerspective".equals(page.getPerspective().getId())) {
                    return;
                }

                try {
                    // Saved first because activating Project Explorer below changes the active
                    // part, and this part is reactivated at the end.
                    IWorkbenchPart activePart = page.getActivePart();

                    IViewPart problemsView = page.findView("org.eclipse.ui.views.ProblemView"); //$NON-NLS-1$
                    // Either lookup can return null when that view is not open.
                    IViewPart adviceView = page.findView("com.ti.ccstudio.project.ui.views.AdviceView"); //$NON-NLS-1$

                    IViewPart markersView = page.findView(markersViewId);
                    if (markersView == null) {
                        // showView opens the requested view if it is not open yet and can throw
                        // PartInitException.
                        markersView = page.showView(markersViewId);
                    }

                    // With warnings or errors the Problems view comes to the top; if Advice was
                    // active, the final activation is moved to Problems so the two views don't
                    // fight.
                    if (maxProblemSeverity >= IMarker.SEVERITY_WARNING) {
                        if (!page.isPartVisible(problemsView)) {
                            page.bringToTop(problemsView);

                            if (activePart == adviceView) {
                                activePart = problemsView;
                            }
                        }
                    } else if (maxProblemSeverity == IMarker.SEVERITY_INFO
                            && !page.isPartVisible(adviceView)) {
                        page.bringToTop(adviceView);

                        if (activePart == problemsView) {
                            activePart = adviceView;
                        }
                    }

                    // focus onto Project Explorer View and ensure the project is selected
                    IViewPart projectExplorerView = page.findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
                    if (projectExplorerView != null) {
                        // Activating Project Explorer and selecting the project shows which
                        // project the markers belong to.
                        page.activate(projectExplorerView);
                        ISetSelectionTarget selectionTarget = projectExplorerView.getAdapter(ISetSelectionTarget.class);
                        if (selectionTarget != null) {
                            selectionTarget.selectReveal(new StructuredSelection(project));
                        }
                    }

                    // A Problems or Advice part that is still hidden is not reactivated, since
                    // activating it would bring it to the front again.
                    if ((activePart == problemsView || activePart == adviceView)
                            && !page.isPartVisible(activePart)) {
                        // do not activate the Problems or Advice View if it is the active part and
                        // is not visible
                    } else {
                        page.activate(activePart);
                    }
                } catch (PartInitException pie) {
                    // Only the exception from showView reaches here; it is logged and the rest of
                    // the refresh is dropped.
                    ProjectUIPlugin.log(pie);
                }
            }
        });
    }

}
