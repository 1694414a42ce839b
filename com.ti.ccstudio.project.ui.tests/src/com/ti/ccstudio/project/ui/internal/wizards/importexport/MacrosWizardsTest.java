/*
 * UI tests that drive the build-macro export and import wizards through a real WizardDialog,
 * opened the way File > Export and File > Import open them. setUp creates a fresh project named
 * "Macros" and a temporary .ini file for each test. tearDown closes any open dialog, deletes both,
 * and clears and saves the workspace macros, so no test sees another's state. Each test prepares
 * the file or the workspace macros, opens a wizard with open(), and drives its widgets through the
 * helpers. It presses Finish with finish() and reads the result back from the workspace variables
 * or from the build variables of the project's configurations. The dialog field always holds the
 * last wizard opened, and messageType, finish and tearDown act on it.
 */
package com.ti.ccstudio.project.ui.internal.wizards.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.UITestUtil;
import com.ti.common.project.core.services.CommonServiceCallback;

/** File > Export and File > Import of build macros, through the registered wizards. */
public class MacrosWizardsTest {
	/**
	 * open() looks up this id in the export registry; it looks up any other id in the import
	 * registry.
	 */
	private static final String EXPORT_ID = "com.ti.ccstudio.project.ui.wizards.exportMacros";
	private static final String IMPORT_ID = "com.ti.ccstudio.project.ui.wizards.importMacros";

	private IProject project;
	/**
	 * Set by open() and replaced on every call. tearDown closes it only while its shell still
	 * exists, because finish() has already waited for the shell to go away.
	 */
	private WizardDialog dialog;
	private File file;

	@Before
	public void setUp() throws Exception {
		// The tests rely on this project showing as the tree item "Macros" with configurations
		// named Debug and Release.
		project = ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand("Macros",
				Device.getInstance("MSP430FR5969")), new CommonServiceCallback(IStatus.WARNING), null);
		// The temporary file exists as soon as it is created, so export tests see an existing
		// target even before write() runs.
		file = File.createTempFile("macros", ".ini");
	}

	@After
	public void tearDown() throws Exception {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		project.delete(true, true, null);
		file.delete();
		// Iterates a copy of the keys so each removal does not change the key set being iterated;
		// the save then persists the emptied map.
		new ArrayList<>(workspace().keySet()).forEach(workspace()::remove);
		BuildMacroProvider.getDefault().saveWorkspaceVariables();
	}

	private static Map<String, String> workspace() {
		return BuildMacroProvider.getDefault().getWorkspaceVariables();
	}

	/**
	 * Finds the named configuration in the project description, fetched with false as its second
	 * argument, and returns that configuration's build variables.
	 */
	private Map<String, String> variables(String configuration) {
		return ManagedBuildManager.getConfigurationForDescription(CoreModel.getDefault()
				.getProjectDescription(project, false).getConfigurationByName(configuration)).getBuildVariables();
	}

	/** Opens the wizard registered under the id as File > Export/Import does, for the workbench selection. */
	private Shell open(String id, IStructuredSelection selection) throws Exception {
		boolean export = id.equals(EXPORT_ID);
		IWorkbenchWizard wizard = (export ? PlatformUI.getWorkbench().getExportWizardRegistry()
				: PlatformUI.getWorkbench().getImportWizardRegistry()).findWizard(id).createWizard();
		wizard.init(PlatformUI.getWorkbench(), selection);
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// With blocking off, open() returns at once so the test can drive the dialog; spin then
		// lets the pending UI events run before any widget is looked up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		UITestUtil.spin();
		return dialog.getShell();
	}

	private void type(Shell shell, String path) {
		// Sets the path on the Text that UITestUtil.find returns for the getEditable predicate.
		// setText fires the Modify event, so the page checks the new path at once.
		UITestUtil.find(shell, Text.class, Text::getEditable).setText(path);
	}

	private int messageType() {
		// The current page's message type, compared against the IMessageProvider constants, e.g.
		// WARNING for an existing export target.
		return ((WizardPage) dialog.getCurrentPage()).getMessageType();
	}

	private void finish(Shell shell) {
		Button finish = UITestUtil.button(shell, "Finish");
		assertTrue(finish.isEnabled());
		UITestUtil.press(finish);
		// Fails unless the dialog's shell is gone within 10 000 ms, which means the wizard
		// accepted Finish and closed.
		assertTrue(UITestUtil.waitFor(() -> dialog.getShell() == null, 10_000));
	}

	private static void selectScopeRadio(Shell shell) {
		// The workspace radio is cleared by hand before the scope radio is pressed, so that only
		// the scope radio ends up selected.
		UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_applyToWorkspace).setSelection(false);
		UITestUtil.press(UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_selectScope));
	}

	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (item.getText().equals(text)) {
				return item;
			}
		}
		// A missing item fails the test with its text instead of returning null.
		throw new AssertionError("no tree item " + text);
	}

	/** Clicks the item's check box. */
	private static void check(TreeItem item) {
		// Toggles the check state first and then sends a Selection event with detail CHECK, as a
		// real click does, so the tree's check listeners run, for example the cascade from a
		// project to its configurations.
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
		UITestUtil.spin();
	}

	private void write(String text) throws Exception {
		Files.writeString(file.toPath(), text);
	}

	/**
	 * Export over a file that already holds OLD=1 must replace its content with exactly the
	 * workspace macros.
	 */
	@Test
	public void exportWritesWorkspaceMacrosOverAnExistingFile() throws Exception {
		workspace().put("BOARD", "launchpad");
		workspace().put("SDK_ROOT", "/opt/sdk");
		write("OLD=1\n");
		Shell shell = open(EXPORT_ID, StructuredSelection.EMPTY);
		// With no path typed yet, Finish stays disabled.
		assertFalse(UITestUtil.button(shell, "Finish").isEnabled());

		type(shell, file.getPath());
		// An existing target gives a warning, not an error, so Finish stays available.
		assertEquals(IMessageProvider.WARNING, messageType());
		finish(shell);

		Properties written = new Properties();
		try (Reader in = new FileReader(file)) {
			written.load(in);
		}
		// Both sides are copied into HashMaps so that plain map equality compares them; the old
		// OLD entry must be gone.
		assertEquals(new HashMap<>(workspace()), new HashMap<>(written));
	}

	@Test
	public void importIntoTheConfigurationsOfACheckedProject() throws Exception {
		write("BOARD=launchpad\nSDK_ROOT=/opt/sdk\n");
		Shell shell = open(IMPORT_ID, StructuredSelection.EMPTY);
		Button finish = UITestUtil.button(shell, "Finish");
		type(shell, file.getPath() + ".missing");
		assertEquals(IMessageProvider.ERROR, messageType());
		assertFalse(finish.isEnabled());
		type(shell, file.getParent());
		assertEquals(IMessageProvider.ERROR, messageType());
		type(shell, file.getPath());
		assertTrue(finish.isEnabled());

		selectScopeRadio(shell);
		// With the scope radio chosen and nothing checked in the tree, Finish is disabled.
		assertFalse("nothing checked", finish.isEnabled());
		Tree tree = UITestUtil.find(shell, Tree.class, t -> true);
		TreeItem projectItem = item(tree.getItems(), "Macros");
		check(projectItem);
		// Checking the project cascades to both of its configurations.
		assertTrue(item(projectItem.getItems(), "Debug").getChecked() && item(projectItem.getItems(), "Release").getChecked());
		finish(shell);

		assertEquals("launchpad", variables("Debug").get("BOARD"));
		assertEquals("/opt/sdk", variables("Release").get("SDK_ROOT"));
		// The macros go only into the configurations, not into the project-level build variables
		// or the workspace.
		assertNull(CoreModel.getDefault().getProjectDescription(project, false).getBuildVariables().get("BOARD"));
		assertNull(workspace().get("BOARD"));
	}

	@Test
	public void importIntoTheWorkspaceKeepsExistingNamesUnlessOverwrite() throws Exception {
		workspace().put("BOARD", "custom");
		write("BOARD=launchpad\nSDK_ROOT=/opt/sdk\n");
		Shell shell = open(IMPORT_ID, StructuredSelection.EMPTY);
		// With an empty selection, the workspace radio is the default.
		assertTrue(UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_applyToWorkspace).getSelection());
		type(shell, file.getPath());
		finish(shell);
		// Without overwrite, an existing name keeps its value ("custom") while a new name
		// (SDK_ROOT) is added.
		assertEquals("custom", workspace().get("BOARD"));
		assertEquals("/opt/sdk", workspace().get("SDK_ROOT"));

		// A second wizard on the same file, this time with overwrite pressed, replaces BOARD with
		// the file's value.
		shell = open(IMPORT_ID, StructuredSelection.EMPTY);
		type(shell, file.getPath());
		UITestUtil.press(UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_overwrite));
		finish(shell);
		assertEquals("launchpad", workspace().get("BOARD"));
	}

	@Test
	public void onlyTheCheckedConfigurationsGetTheMacros() throws Exception {
		write("BOARD=launchpad\n");
		Shell shell = open(IMPORT_ID, StructuredSelection.EMPTY);
		type(shell, file.getPath());
		selectScopeRadio(shell);
		TreeItem projectItem = item(UITestUtil.find(shell, Tree.class, t -> true).getItems(), "Macros");
		check(projectItem);
		// Debug was checked by the project cascade, so this click unchecks it, and the project
		// loses its check as well.
		check(item(projectItem.getItems(), "Debug"));
		assertFalse("unchecking a configuration unchecks its project", projectItem.getChecked());
		finish(shell);

		// Only Release, the configuration still checked, receives BOARD.
		assertNull(variables("Debug").get("BOARD"));
		assertEquals("launchpad", variables("Release").get("BOARD"));
	}

	@Test
	public void aSelectedProjectOrConfigurationIsPreselected() throws Exception {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Selects the project in Project Explorer so that the selection service reports it; spin
		// lets the selection propagate.
		window.getActivePage().showView("org.eclipse.ui.navigator.ProjectExplorer")
				.getAdapter(ISetSelectionTarget.class).selectReveal(new StructuredSelection(project));
		UITestUtil.spin();
		IStructuredSelection explorerSelection = (IStructuredSelection) window.getSelectionService().getSelection();
		IStructuredSelection configurationSelection = new StructuredSelection(
				CoreModel.getDefault().getProjectDescription(project, false).getConfigurationByName("Release"));

		// The project selection from the explorer and a selection holding only the Release
		// configuration description give the same preselection: the scope radio is on and the
		// project and both configurations are checked.
		for (IStructuredSelection selection : new IStructuredSelection[] { explorerSelection, configurationSelection }) {
			Shell shell = open(IMPORT_ID, selection);
			assertFalse(UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_applyToWorkspace).getSelection());
			assertTrue(UITestUtil.button(shell, ProjectUIMessages.macrosFileSelectionPage_selectScope).getSelection());
			TreeItem projectItem = item(UITestUtil.find(shell, Tree.class, t -> true).getItems(), "Macros");
			assertTrue(projectItem.getChecked());
			assertTrue(item(projectItem.getItems(), "Debug").getChecked() && item(projectItem.getItems(), "Release").getChecked());
			// Closes each dialog before the next pass, because open() overwrites the dialog field.
			dialog.close();
		}
	}
}
