/*
 * Checks ResourceExplorerProjectDelegate, which the resource explorer calls to import examples,
 * create projects from source folders or spec files, build them, list families, devices and
 * connections, and tell listeners about changes. Dialogs that the delegate opens modally are
 * answered by answer(). It must be called before the delegate call, because it only schedules a
 * timer. The timer polls the display's shells from inside the dialog's event loop, records the
 * dialog's label texts and presses a button. ErrorDialog.AUTOMATED_MODE is turned off for each
 * test so that error dialogs really open, and it is put back afterwards. tearDown then deletes
 * every project in the workspace.
 */
package com.ti.ccstudio.project.ui.internal.resexplorer;

import static com.ti.ccstudio.project.ui.internal.UITestUtil.button;
import static com.ti.ccstudio.project.ui.internal.UITestUtil.find;
import static com.ti.ccstudio.project.ui.internal.UITestUtil.findAll;
import static com.ti.ccstudio.project.ui.internal.UITestUtil.press;
import static com.ti.ccstudio.project.ui.internal.UITestUtil.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.build.CCSBuildRunner;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.resexplorer.ResourceExplorerProjectDelegate.LocationSelectionDialog;
import com.ti.ccstudio.resource.explorer.IProjectDelegate.IProjectListener;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;

/** The resource explorer's calls into its project delegate, dialogs answered with their buttons. */
public class ResourceExplorerProjectDelegateTest {
	/**
	 * The summary dialog is where the delegate reports the issues of an import, create or build.
	 */
	private static final Predicate<Shell> SUMMARY = titled(CommonProjectUIMessages.summaryDialog_title);
	/**
	 * The text of the location dialog's radio button that takes a folder typed by the user;
	 * button() finds it by that text.
	 */
	private static final String SPECIFY = ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSpecifyLocation;
	/**
	 * JUnit makes a new test instance per test, so each test gets its own delegate and its own
	 * listeners.
	 */
	private final ResourceExplorerProjectDelegate delegate = new ResourceExplorerProjectDelegate();
	/**
	 * Read when the instance is built so tearDown can put the flag back after showErrorDialogs
	 * changes it.
	 */
	private final boolean automated = ErrorDialog.AUTOMATED_MODE;

	/** Auto-build is off while these tests run (they build when they mean to), on again after. */
	@BeforeClass
	@AfterClass
	public static void toggleAutoBuild() throws Exception {
		// Runs before and after the class and flips the setting each time, so the two calls undo
		// each other. Auto-build is off during the tests only if it was on at the start.
		IWorkspaceDescription d = ResourcesPlugin.getWorkspace().getDescription();
		d.setAutoBuilding(!d.isAutoBuilding());
		ResourcesPlugin.getWorkspace().setDescription(d);
	}

	@Before
	public void showErrorDialogs() {
		// With AUTOMATED_MODE on, ErrorDialog does not open, and then answer() would never find a
		// shell to press.
		ErrorDialog.AUTOMATED_MODE = false;
	}

	@After
	public void tearDown() throws Exception {
		ErrorDialog.AUTOMATED_MODE = automated;
		// false closes the editors without saving them.
		page().closeAllEditors(false);
		// Also removes projects the delegate made under other names, with their files, so names
		// such as "j7" are free again.
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, true, null);
		}
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** A folder of that name in a new temporary folder, holding the files given as path, content pairs. */
	private static File sources(String name, String... files) throws Exception {
		// The named folder sits inside a new temporary folder, so its name is exactly the one
		// given.
		File dir = new File(Files.createTempDirectory("repd").toFile(), name);
		// Arguments come in pairs of path and content. Example: ("blinky", "main.c", "...",
		// "src/a.c", "...") writes blinky/main.c and blinky/src/a.c. An odd count fails when
		// reading files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			// Creates missing parents, including dir itself for a file at the top level.
			new File(dir, files[i]).getParentFile().mkdirs();
			Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
		}
		return dir;
	}

	private static IPath path(File file) {
		return IPath.fromOSString(file.getAbsolutePath());
	}

	/** A project for an MSP430F5529 from the source folder "name" (its files go under name/). */
	private IProject create(String name, String... files) throws Exception {
		// null opens no file afterwards; compare the create test, which passes a path and gets an
		// editor.
		return delegate.createProject(name, "MSP430F5529", path(sources(name, files)), null, false);
	}

	/** An example: the folder of a CCS project with main.c, outside the workspace and not in it. */
	private static IPath example(String name) throws Exception {
		CCSProjectCreationCommand cmd = new CCSProjectCreationCommand(name, Device.getInstance("MSP430F5529"));
		// The location is in a temporary folder, outside the workspace.
		cmd.location = path(Files.createTempDirectory("example").toFile()).append(name);
		cmd.copyFile(new File(sources("src", "main.c", "int main() {}\n"), "main.c").toURI(), null, null);
		// Deleting with false keeps the files, so the project folder stays on disk but leaves the
		// workspace.
		ProjectCreator.INSTANCE.createCCSProject(cmd, null, null).delete(false, true, null);
		return cmd.location;
	}

	private static Predicate<Shell> titled(String title) {
		return s -> title.equals(s.getText());
	}

	/** Once such a shell shows: runs with on it, keeps its label texts and presses the button. */
	private static StringBuilder answer(Predicate<Shell> which, String buttonText, Consumer<Shell> with) {
		// Filled only when the shell shows, so read it only after the call that opens the dialog,
		// or by waiting for it.
		StringBuilder texts = new StringBuilder();
		Display display = Display.getCurrent();
		// If no matching shell shows within 30 seconds, polling stops and nothing is pressed.
		long deadline = System.currentTimeMillis() + 30_000;
		// A one-element array lets the lambda schedule itself again.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// Takes the first visible shell that matches.
			Shell shell = Arrays.stream(display.getShells()).filter(s -> s.isVisible() && which.test(s)).findFirst().orElse(null);
			if (shell == null && System.currentTimeMillis() < deadline) {
				display.timerExec(50, poll[0]);
			} else if (shell != null) {
				if (with != null) {
					with.accept(shell);
				}
				// Labels are read before the button is pressed, because pressing closes the shell.
				findAll(shell, Label.class, l -> true).forEach(l -> texts.append(l.getText()));
				press(button(shell, buttonText));
			}
		};
		// The first check runs after 50 ms, and only once the UI thread handles events, as it does
		// inside a dialog's modal loop.
		display.timerExec(50, poll[0]);
		return texts;
	}

	/** Selects that radio button of the location dialog and clears the other. */
	private static void choose(Shell shell, String radio) {
		// Setting a radio button from code does not clear its group, so every radio button is
		// cleared before the press.
		findAll(shell, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0).forEach(b -> b.setSelection(false));
		press(button(shell, radio));
	}

	private static void setActive(IProject project, String configuration) throws Exception {
		// true asks for a writable description; the change counts only once setProjectDescription
		// saves it.
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project, true);
		description.setActiveConfiguration(description.getConfigurationByName(configuration));
		CoreModel.getDefault().setProjectDescription(project, description);
	}

	@Test
	public void importsExampleIntoChosenFolderAndOpensItsFile() throws Exception {
		IPath example = example("j6");
		IPath target = path(Files.createTempDirectory("copies").toFile()).append("j6");
		// The location dialog is answered by choosing a folder of our own, typing the target and
		// pressing OK.
		answer(titled(ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_title), "OK", s -> {
			choose(s, SPECIFY);
			find(s, Text.class, t -> true).setText(target.toOSString());
		});
		IProject project = delegate.importProject(example, new Path("main.c"), true);
		assertEquals(target, project.getLocation());
		// The editor opens later, so the test waits up to 10 seconds.
		assertTrue(waitFor(() -> page().findEditor(new FileEditorInput(project.getFile("main.c"))) != null, 10_000));

		StringBuilder issues = answer(SUMMARY, "OK", null);
		// Importing again returns the project already there and reports the duplicate in the
		// summary.
		assertEquals(project, delegate.importProject(example, null, false));
		assertTrue(issues.toString(), issues.indexOf("already in the workspace") >= 0);
	}

	@Test
	public void createsProjectForDeviceFromSourceFolderUnderItsName() throws Exception {
		File src = sources("blinky", "main.c", "int main() {}\n", "src/a.c", "int a;\n");
		IProject project = delegate.createProject("j7", "MSP430F5529", path(src), new Path("blinky/main.c"), false);
		assertTrue(project.getFile("blinky/src/a.c").exists());
		assertTrue(project.getFile("lnk_msp430f5529.cmd").exists());
		assertTrue(waitFor(() -> page().findEditor(new FileEditorInput(project.getFile("blinky/main.c"))) != null, 10_000));

		StringBuilder issues = answer(SUMMARY, "OK", null);
		// Creating again under a name in use returns null, and the reason goes to the summary.
		assertNull(delegate.createProject("j7", "MSP430F5529", path(src), null, false));
		assertTrue(issues.toString(), issues.indexOf("already exists") >= 0);
	}

	@Test
	public void createsFromSpecFileAndDropsProjectThatFailed() throws Exception {
		// bad.spec lists missing.c, which does not exist, so that project fails.
		File dir = sources("spec", "main.c", "int main() {}\n", "ok.spec", "device=MSP430FR5969\nfiles=main.c\n",
				"bad.spec", "device=MSP430FR5969\nfiles=main.c, missing.c\n");
		IProject project = delegate.createProjectFromSpec(path(new File(dir, "ok.spec")), "j8", null, false);
		assertTrue(project.getFile("main.c").exists());
		// The linker command file follows the spec's device, not the MSP430F5529 used elsewhere.
		assertTrue(project.getFile("lnk_msp430fr5969.cmd").exists());

		// A duplicate spec project is reported in its own dialog, not in the summary.
		StringBuilder exists = answer(titled(ProjectUIMessages.resourceExplorerProjectDelegate_title_importingExample), "OK", null);
		assertNull(delegate.createProjectFromSpec(path(new File(dir, "ok.spec")), "j8", null, false));
		assertTrue(exists.toString(), exists.indexOf("\"j8\" is already in the workspace") >= 0);

		StringBuilder issues = answer(SUMMARY, "OK", null);
		assertNull(delegate.createProjectFromSpec(path(new File(dir, "bad.spec")), "j8bad", null, false));
		assertTrue(issues.toString(), issues.indexOf("missing.c") >= 0);
		// The failed project's folder is also removed from disk.
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getLocation().append("j8bad").toFile().exists());
	}

	@Test
	public void buildsWithProgressShowsIssuesAndCancels() throws Exception {
		IProject project = create("j9", "main.c", "#warning check the clock\nint main() {}\n");
		StringBuilder issues = answer(SUMMARY, "OK", null);
		delegate.buildProject("j9");
		assertTrue(issues.toString(), issues.indexOf("check the clock") >= 0);

		project.getFile("j9/slow.c").create(new ByteArrayInputStream("#pragma slow\n".repeat(100).getBytes()), true, null);
		AtomicInteger started = new AtomicInteger();
		delegate.addProjectListener(started::incrementAndGet);
		// Only a shell with a Cancel button that shows after the first listener call is answered,
		// so the build's progress dialog is the one cancelled.
		answer(s -> started.get() > 0 && !findAll(s, Button.class, b -> "Cancel".equals(b.getText())).isEmpty(), "Cancel", null);
		StringBuilder warning = answer(titled(ProjectUIMessages.MessageBox_warningTitle), "OK", null);
		delegate.buildProject("j9");
		// wasLastBuildCancelled holds the project whose build was cancelled.
		assertEquals(project, CCSBuildRunner.wasLastBuildCancelled);
		// The warning can show after buildProject returns, so the test waits for its text.
		assertTrue(waitFor(() -> warning.length() > 0, 10_000));
	}

	@Test
	public void listsFamiliesAndTheDevicesOfOne() {
		assertTrue(asList(delegate.getIntalledISAFamily()).containsAll(List.of("MSP430", "C2000", "ARM")));
		// The family name matches in lower case; an unknown family gives an empty array, not null.
		List<String> devices = asList(delegate.getDeviceVariants("msp430"));
		assertTrue(devices.contains("MSP430F5529") && !devices.contains("TMS320F28027"));
		assertEquals(0, delegate.getDeviceVariants("Z80").length);
	}

	/** Also the built rules: artifact of the active configuration present, no errors, still imported. */
	@Test
	public void listsImportedAndBuiltProjectsAndTellsEveryListener() throws Exception {
		IPath example = example("j11");
		AtomicInteger told = new AtomicInteger();
		IProjectListener counter = told::incrementAndGet;
		// The throwing listener is added first; the counter after it is still told.
		delegate.addProjectListener(() -> {
			throw new IllegalStateException("does not keep the others from being told");
		});
		delegate.addProjectListener(counter);
		IProject project = delegate.importProject(example, null, false);
		// Importing tells listeners once; the build adds two more, and each change of the active
		// configuration adds one.
		assertEquals(1, told.get());
		assertEquals(List.of("j11"), asList(delegate.getImportedProjects()));
		delegate.buildProject("j11");
		assertEquals(3, told.get());
		assertEquals(List.of("j11"), asList(delegate.getBuiltProjects()));
		setActive(project, "Release");
		assertEquals(4, told.get());
		// Release has never been built, so nothing is listed while it is active.
		assertEquals(List.of(), asList(delegate.getBuiltProjects()));
		setActive(project, "Debug");
		assertEquals(List.of("j11"), asList(delegate.getBuiltProjects()));
		project.close(null);
		assertEquals(6, told.get());
		assertEquals(List.of(), asList(delegate.getImportedProjects()));
		assertEquals(List.of(), asList(delegate.getBuiltProjects()));

		project.open(null);
		delegate.getImportedProjects();
		// The #error makes the build fail, so the project drops off the built list.
		project.getFile("main.c").setContents(new ByteArrayInputStream("#error no clock\n".getBytes()), true, false, null);
		answer(SUMMARY, "OK", null);
		delegate.buildProject("j11");
		assertEquals(List.of(), asList(delegate.getBuiltProjects()));
		// The counter is removed before the close, so that close does not add to the count.
		delegate.removeProjectListener(counter);
		project.close(null);
		assertEquals(8, told.get());
	}

	@Test
	public void locationDialogTakesOnlyValidFoldersAndRemembersTheParent() throws Exception {
		LocationSelectionDialog dialog = new LocationSelectionDialog(null, "p");
		dialog.setBlockOnOpen(false);
		dialog.open();
		Button ok = button(dialog.getShell(), "OK");
		choose(dialog.getShell(), SPECIFY);
		IPath workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		// Rejected: empty text, a relative path, the workspace root, and a folder inside the
		// workspace.
		for (String bad : new String[] { "", "relative/p", workspace.toOSString(), workspace.append("p").toOSString() }) {
			dialog.txtLocation.setText(bad);
			assertFalse(bad, ok.isEnabled());
		}
		// Saving into the workspace needs no path, so OK is enabled again.
		choose(dialog.getShell(), ProjectUIMessages.resourceExplorerProjectDelegate_locationSelectionDialog_radSaveIntoWorkspace);
		assertTrue(ok.isEnabled());
		choose(dialog.getShell(), SPECIFY);
		IPath chosen = path(Files.createTempDirectory("loc").toFile()).append("p");
		dialog.txtLocation.setText(chosen.toOSString());
		press(ok);
		assertEquals(chosen.toFile(), dialog.getSelectedLocation());

		LocationSelectionDialog next = new LocationSelectionDialog(null, "q");
		next.setBlockOnOpen(false);
		next.open();
		// The next dialog proposes the parent of the last chosen folder joined with its own
		// project name.
		assertEquals(chosen.removeLastSegments(1).append("q").toString(), next.txtLocation.getText());
		assertTrue(button(next.getShell(), "OK").isEnabled());
		next.close();
	}

	@Test
	public void listsGetsAndSetsTheConnectionOfAProject() throws Exception {
		create("conn", "main.c", "int main() {}\n");
		List<String> connections = asList(delegate.getAvailableConnections("conn"));
		// The connections are the device's, in the same order, and the first one is the default.
		assertEquals(Device.getInstance("MSP430F5529").getConnections(), connections);
		assertEquals(connections.get(0), delegate.getConnection("conn"));
		// Setting a known name replaces the connection.
		delegate.setConnection("conn", connections.get(1));
		assertEquals(connections.get(1), delegate.getConnection("conn"));
		// an unknown name leaves the connection as it is
		delegate.setConnection("conn", "no such probe");
		assertEquals(connections.get(1), delegate.getConnection("conn"));
	}
}
