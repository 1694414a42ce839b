/*
 * Checks, against a live workbench and real builds, how the plug-in reacts to build results and to
 * project creation: which view comes forward, which markers the Advice view lists, how an output
 * folder outside the project is linked back into it, and when a cancelled build is reported. setUp
 * turns workspace auto-building off and resets the perspective, so builds run only when a test
 * calls project.build and views start from the perspective's layout. tearDown puts back the
 * auto-build flag, resets the preferences the tests change and deletes the project. Every test
 * uses the same project, "After", and cancelBuild finds the warning by that name.
 */
package com.ti.ccstudio.project.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.common.project.core.services.CommonServiceCallback;

/** What the plug-in does after real builds of a CCS project, and when a project is created. */
public class ProjectStateListenerTest {
	/**
	 * Showing this view leaves the Problems view hidden, as the first test asserts, so a Problems
	 * view that is visible afterwards can only have been brought forward by the build.
	 */
	private static final String ADVICE = "com.ti.ccstudio.project.ui.views.AdviceView";
	/**
	 * Key in the plug-in's preference store that suppresses the cancel warning; tearDown resets it
	 * so a test that ticks "do not show again" does not silence later tests.
	 */
	private static final String HIDE_CANCEL_WARNING = "HIDE_BUILD_CANCEL_WARNING";

	private IWorkbenchPage page;
	private IProject project;
	/**
	 * The workspace's auto-build flag from before setUp; tearDown puts it back.
	 */
	private boolean autoBuilding;

	@Before
	public void setUp() throws Exception {
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		autoBuilding = description.isAutoBuilding();
		// With auto-building on, creating main.c or changing settings would start builds of their
		// own alongside the explicit ones whose results the tests check.
		description.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(description);
		page = PlatformUI.getWorkbench().showPerspective("com.ti.ccstudio.TICPerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// A view moved or opened by an earlier test would otherwise change what visible() reports
		// at the start of this one.
		page.resetPerspective();
		project = create("After");
	}

	@After
	public void tearDown() throws Exception {
		// Undoes what withThePreferenceOffNothingMoves stores.
		ProjectUIPreferences.setAutoShowProblemsView(null);
		ProjectUIPlugin.getDefault().getPreferenceStore().setToDefault(HIDE_CANCEL_WARNING);
		// First argument deletes the contents on disk too, including the Debug folder the builds
		// wrote.
		project.delete(true, true, null);
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(autoBuilding);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	private static IProject create(String name) throws Exception {
		return ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(name,
				Device.getInstance("MSP430FR5969")), new CommonServiceCallback(IStatus.WARNING), null);
	}

	private void source(String text) throws Exception {
		// IFile.create fails when main.c already exists, so each test writes its source only once.
		project.getFile("main.c").create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	private void setOutputLocation(String folder) throws Exception {
		// The description is fetched writable (true) and has to be set back afterwards; without
		// the setProjectDescription call the new output location is not saved.
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		ManagedBuildManager.getConfigurationForDescription(description.getActiveConfiguration())
				.setSetting(IConfiguration.SETTING_OUTPUT_LOCATION, folder);
		CoreModel.getDefault().setProjectDescription(project, description);
	}

	private IFile artifactInDebug() {
		// For the setUp project this is Debug/After.out, either the built file itself or a link to
		// one built elsewhere.
		return project.getFolder("Debug").getFile(project.getName() + ".out");
	}

	private boolean visible(String viewId) {
		IViewPart view = page.findView(viewId);
		// findView gives null for a view not open in the page; an open view stacked behind another
		// is not visible.
		return view != null && page.isPartVisible(view);
	}

	@Test
	public void buildWithAWarningBringsTheProblemsViewForwardAndLinksTheExternalArtifact() throws Exception {
		// A directory outside the workspace, so the build output lands outside the project.
		String outside = Files.createTempDirectory("artifact").toString();
		setOutputLocation(outside);
		source("#warning check the clock\n#pragma advice use low power mode 3\nint main() { return 0; }\n");
		page.showView(ADVICE);
		assertFalse(visible(IPageLayout.ID_PROBLEM_VIEW));

		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The view can come forward after build() returns, so the check is polled for up to 10 s.
		assertTrue(UITestUtil.waitFor(() -> visible(IPageLayout.ID_PROBLEM_VIEW), 10_000));
		// The result is ignored: this just runs the event loop for 500 ms so any later activation
		// has happened before the active part is compared.
		UITestUtil.waitFor(() -> false, 500);
		assertEquals(page.findView(IPageLayout.ID_PROBLEM_VIEW), page.getActivePart());
		IStructuredSelection selection = (IStructuredSelection) page.findView(IPageLayout.ID_PROJECT_EXPLORER).getSite()
				.getSelectionProvider().getSelection();
		// The Project Explorer is expected to have the built project selected.
		assertEquals(project, selection.getFirstElement());

		IFile link = artifactInDebug();
		// The outside artifact appears in Debug as a derived link rather than a copy.
		assertTrue(link.isLinked() && link.isDerived());
		// The raw location is the path variable alone, not a resolved path.
		assertEquals(IPath.fromOSString("EXTERNAL_BUILD_ARTIFACT"), link.getRawLocation());
		// the link opens the artifact: EXTERNAL_BUILD_ARTIFACT resolves to it
		assertEquals(IPath.fromOSString(outside).append(link.getName()), link.getLocation());
		assertTrue(link.getLocation().toFile().isFile());

		page.showView(ADVICE);
		assertTrue("the Advice view lists the info marker only", adviceListsOnly("use low power mode 3"));
	}

	private boolean adviceListsOnly(String message) {
		Shell shell = page.getWorkbenchWindow().getShell();
		// Looks through every tree in the workbench window for one with exactly one item equal to
		// the message; a tree that also listed the warning would have two items and not match.
		// Polling runs the event loop so the view can refresh.
		return UITestUtil.waitFor(() -> !UITestUtil.findAll(shell, Tree.class,
				t -> t.getItemCount() == 1 && t.getItem(0).getText().equals(message)).isEmpty(), 10_000);
	}

	@Test
	public void anArtifactInsideTheProjectRemovesTheLink() throws Exception {
		setOutputLocation(Files.createTempDirectory("artifact").toString());
		source("int main() { return 0; }\n");
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The first build wrote outside the project, so Debug holds a link.
		assertTrue(artifactInDebug().isLinked());

		// Null clears the output location, so the second build writes the artifact into Debug
		// itself and the link is expected to give way to a real file.
		setOutputLocation(null);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(artifactInDebug().exists());
		assertFalse(artifactInDebug().isLinked());
	}

	@Test
	public void withThePreferenceOffNothingMoves() throws Exception {
		ProjectUIPreferences.setAutoShowProblemsView(false);
		source("#warning check the clock\n");
		page.showView(ADVICE);
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// The expected outcome is that nothing happens, so there is no condition to wait for; the
		// loop simply runs for a full second.
		UITestUtil.waitFor(() -> false, 1000);
		assertFalse(visible(IPageLayout.ID_PROBLEM_VIEW));
		assertTrue(visible(ADVICE));
	}

	@Test
	public void infoMarkersOnlyBringTheAdviceViewForward() throws Exception {
		source("#pragma advice use low power mode 3\n");
		// After the perspective reset, with Advice not shown, the Problems view is the visible
		// one; the build is expected to swap them.
		assertTrue(visible(IPageLayout.ID_PROBLEM_VIEW));
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertTrue(UITestUtil.waitFor(() -> visible(ADVICE), 10_000));
		assertTrue(adviceListsOnly("use low power mode 3"));
		assertFalse(visible(IPageLayout.ID_PROBLEM_VIEW));
	}

	/** Builds and cancels once the build reaches main.c; returns the warning's text, null when none came. */
	private String cancelBuild(boolean doNotShowAgain) throws Exception {
		// One-element arrays hold what the anonymous Runnable writes, since locals it captures
		// must be effectively final.
		String[] warning = { null };
		// Up to 40 polls 50 ms apart give the warning about 2 s to appear; 0 means polling is
		// over, whether the box was answered or not.
		int[] tries = { 40 };
		Display display = Display.getCurrent();
		// The timer fires only while an event loop runs on this display: the warning box's own
		// loop while it is open, or waitFor below.
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && ProjectUIMessages.MessageBox_warningTitle.equals(shell.getText())) {
						// The label naming the project is the warning's body text.
						warning[0] = UITestUtil.find(shell, Label.class, l -> l.getText().contains(project.getName())).getText();
						if (doNotShowAgain) {
							UITestUtil.press(UITestUtil.button(shell, ProjectUIMessages.MessageBox_doNotShowAgain));
						}
						UITestUtil.press(UITestUtil.button(shell, "OK"));
						// Tells waitFor below the box was handled and stops further polls.
						tries[0] = 0;
						return;
					}
				}
				// After 40 runs without a box the count reaches 0 and warning[0] stays null.
				if (--tries[0] > 0) {
					display.timerExec(50, this);
				}
			}
		});
		try {
			project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor() {
				@Override
				public void subTask(String name) {
					// The flag is true only while main.c is the subtask; the build's next
					// cancellation check throws.
					setCanceled(name.equals("main.c"));
				}
			});
		} catch (OperationCanceledException expected) {
			// the build stops at the first cancellation check
		}
		// Waits at most 5 s for polling to end, answered or given up.
		UITestUtil.waitFor(() -> tries[0] <= 0, 5000);
		return warning[0];
	}

	@Test
	public void aCancelledBuildWarnsUntilDoNotShowAgain() throws Exception {
		source("int main() { return 0; }\n");
		// The first cancel shows the warning and leaves the preference unset.
		assertNotNull(cancelBuild(false));
		assertFalse(ProjectUIPlugin.getDefault().getPreferenceStore().getBoolean(HIDE_CANCEL_WARNING));
		// Ticking "do not show again" before OK stores the preference; the warning quotes the
		// project's name.
		assertTrue(cancelBuild(true).contains("\"After\" was cancelled"));
		assertTrue(ProjectUIPlugin.getDefault().getPreferenceStore().getBoolean(HIDE_CANCEL_WARNING));
		// With the preference set, no box opens during the 40 polls, so null comes back.
		assertNull(cancelBuild(false));
	}

	@Test
	public void creatingAProjectRestoresTheMaximisedActivePart() throws Exception {
		IWorkbenchPartReference explorer = page.findViewReference(IPageLayout.ID_PROJECT_EXPLORER);
		page.activate(explorer.getPart(true));
		// The explorer is made the active part and maximised before the new project is created.
		page.setPartState(explorer, IWorkbenchPage.STATE_MAXIMIZED);
		IProject other = create("AfterOther");
		try {
			// Creating another project is expected to bring the maximised part back to its
			// restored state.
			assertEquals(IWorkbenchPage.STATE_RESTORED, page.getPartState(explorer));
		} finally {
			// Deleted here because tearDown deletes only the setUp project.
			other.delete(true, true, null);
		}
	}
}
