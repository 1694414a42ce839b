/*
 * UI tests of the New CCS Project wizard, created from the new-wizard registry and shown in a
 * non-blocking WizardDialog. open() can also pick a device family and variant. The helpers find
 * controls by label: field() takes the n-th label with the given text and returns the sibling
 * created right after it. Tests type and choose values, read the page's message and error message,
 * and check whether Finish is enabled. finish() presses Finish and waits for the project to exist;
 * the tests then inspect the active configuration's settings and build variables. tearDown deletes
 * every project in the workspace, including those a test created directly.
 */
package com.ti.ccstudio.project.ui.internal.wizards.project;

import static com.ti.ccstudio.project.ui.internal.UITestUtil.*;
import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

/** File > New > CCS Project, driven through the real wizard dialog. */
public class NewCCSProjectWizardTest {
	private static final String WIZARD_ID = "com.ti.ccstudio.project.ui.wizards.newCCSProject";
	private WizardDialog dialog;
	/**
	 * The shell of the dialog last opened; all label lookups search it.
	 */
	private Shell shell;

	@After
	public void tearDown() throws Exception {
		if (dialog != null && dialog.getShell() != null)
			dialog.close();
		// Deletes every workspace project, so projects made outside the wizard, such as "taken",
		// are removed too.
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			p.delete(true, true, null);
	}

	private void open(String family, String variant) throws Exception {
		// as File > New finds it
		INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry().findWizard(WIZARD_ID).createWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		shell = dialog.getShell();
		// A null family skips both choices, so the test sees the values the wizard itself
		// restores.
		if (family != null) {
			choose("Family:", family);
			choose("Variant:", variant);
		}
	}

	/** The control right of the n-th label with that text. */
	private Control field(String label, int n) {
		// findAll matches the label text exactly; get(n) throws when fewer than n+1 such labels
		// exist. Index 1 of "Project name:" is the name field for the CPU2 project.
		Label l = findAll(shell, Label.class, x -> x.getText().equals(label)).get(n);
		List<Control> row = List.of(l.getParent().getChildren());
		// Takes the control that comes right after the label among its parent's children.
		return row.get(row.indexOf(l) + 1);
	}

	private Combo combo(String label) {
		return (Combo) field(label, 0);
	}

	private void choose(String label, String item) {
		Combo c = combo(label);
		// Fails with the missing item as the message instead of selecting index -1.
		assertTrue(item, c.indexOf(item) >= 0);
		c.select(c.indexOf(item));
		spin();
	}

	private void type(String label, int n, String text) {
		((Text) field(label, n)).setText(text);
		spin();
	}

	private IWizardPage page() {
		return dialog.getCurrentPage();
	}

	private boolean finishEnabled() {
		return button(shell, "Finish").isEnabled();
	}

	private IProject finish(String name) {
		press(button(shell, "Finish"));
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Passes only when the project exists and the dialog has closed, both within 20 000 ms;
		// the project name is the failure message.
		assertTrue(name, waitFor(() -> p.exists() && dialog.getShell() == null, 20_000));
		return p;
	}

	private static IConfiguration configuration(IProject p) {
		// Settings are read from the active configuration only.
		return ManagedBuildManager.getConfigurationForDescription(
				CoreModel.getDefault().getProjectDescription(p, false).getActiveConfiguration());
	}

	@Test
	public void finishCreatesTheProjectWithTheChosenSettings() throws Exception {
		// The wizard must also appear among the new-wizard shortcuts of the active page.
		assertTrue(List.of(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getNewWizardShortcuts())
				.contains(WIZARD_ID));
		open("MSP430", "MSP430FR5969");
		// Finish stays disabled until a project name is typed.
		assertFalse(finishEnabled());
		type("Project name:", 0, "blinky");
		choose("Compiler version:", "TI v20.2.7.LTS");
		choose("Linker command file:", "lnk_msp430fr5994.cmd");
		assertTrue(finishEnabled());

		IProject p = finish("blinky");
		IConfiguration c = configuration(p);
		assertEquals("MSP430FR5969", c.getSetting(IConfiguration.SETTING_DEVICE));
		assertEquals("TI v20.2.7.LTS", c.getSetting(IConfiguration.SETTING_TOOL_VERSION));
		assertEquals("lnk_msp430fr5994.cmd", c.getSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE));
		// Besides being recorded in the configuration, the chosen linker command file must exist
		// in the new project.
		assertTrue(p.getFile("lnk_msp430fr5994.cmd").exists());
	}

	@Test
	public void projectNameAndLocationRules() throws Exception {
		// Creates a project directly so that the name "taken" clashes.
		ResourcesPlugin.getWorkspace().getRoot().getProject("taken").create(null);
		open("MSP430", "MSP430G2553");
		assertEquals(ProjectUIMessages.projectSettingsPage_error_noProjectName, page().getMessage());
		// A missing name shows only an information message, not an error.
		assertEquals(IMessageProvider.INFORMATION, ((IMessageProvider) page()).getMessageType());

		type("Project name:", 0, "my project");
		assertEquals(ProjectUIMessages.projectSettingsPage_error_invalidProjectName, page().getErrorMessage());
		type("Project name:", 0, "a/b");
		assertNotNull(page().getErrorMessage());
		type("Project name:", 0, "taken");
		assertEquals(ProjectUIMessages.projectSettingsPage_error_projectExists, page().getErrorMessage());
		assertFalse(finishEnabled());

		type("Project name:", 0, "free");
		// Unchecking the default-location box makes the Location field editable.
		press(button(shell, "Use default location"));
		type("Location:", 0, "");
		assertEquals(ProjectUIMessages.projectSettingsPage_error_noLocation, page().getMessage());
		type("Location:", 0, "relative/dir");
		assertEquals(ProjectUIMessages.projectSettingsPage_error_invalidLocation, page().getErrorMessage());
		assertFalse(finishEnabled());
		// An absolute path under the temporary directory clears the error and enables Finish.
		type("Location:", 0, System.getProperty("java.io.tmpdir") + "/ccs-free");
		assertNull(page().getErrorMessage());
		assertTrue(finishEnabled());
	}

	@Test
	public void incompatibleCompilerVersionsAndToolChains() throws Exception {
		// The device is no longer supported from TI v22.0.0.LTS on; the default is the best one.
		open("C2000", "TMS320F2812");
		type("Project name:", 0, "legacy");
		assertEquals("TI v21.6.0.LTS", combo("Compiler version:").getText());
		// More... lists the installed compilers; OK selects the chosen one.
		Display.getCurrent().asyncExec(() -> {
			Shell tools = List.of(Display.getCurrent().getShells()).stream()
					.filter(s -> s.getText().equals(ProjectUIMessages.detailedCodegenToolsSelectionDialog_title)).findAny().get();
			org.eclipse.swt.widgets.List list = find(tools, org.eclipse.swt.widgets.List.class, l -> true);
			list.select(list.indexOf("TI v22.6.0.LTS"));
			list.notifyListeners(SWT.Selection, null);
			press(button(tools, "OK"));
		});
		press(button(shell, "More..."));
		// The version returned from the dialog appears in the combo, and the page reports the
		// incompatibility as an error that disables Finish.
		assertEquals("TI v22.6.0.LTS", combo("Compiler version:").getText());
		assertEquals("The selected compiler does not support this device. Use a version older than TI v22.0.0.LTS.",
				page().getErrorMessage());
		assertFalse(finishEnabled());

		// The device needs TI v21.6.0.LTS or newer and has no GNU support.
		choose("Family:", "MSP430");
		choose("Variant:", "MSP430FR2676");
		choose("Compiler version:", "TI v20.2.7.LTS");
		assertEquals("The selected compiler does not support this device. Use version TI v21.6.0.LTS or newer.",
				page().getErrorMessage());
		choose("Compiler version:", "TI v21.6.1.LTS");
		choose("Output format:", "legacy COFF");
		assertEquals("The compiler version TI v21.6.1.LTS does not support the COFF output format.", page().getErrorMessage());
		choose("Output format:", "eabi (ELF)");
		// A toolchain the device lacks support for gives a plain message and no error, so Finish
		// is enabled.
		choose("Compiler version:", "GNU v9.3.1");
		assertNull(page().getErrorMessage());
		assertEquals("The device does not support the GNU toolchain.", page().getMessage());
		assertTrue(finishEnabled());
	}

	@Test
	public void slaveProjectFollowsTheMainNameUntilEditedAndIsCreated() throws Exception {
		open("C2000", "TMS320F28379D");
		type("Project name:", 0, "dual");
		// The CPU2 name follows the main name with the suffix "_cpu2" while it is unedited.
		assertEquals("dual_cpu2", ((Text) field("Project name:", 1)).getText());
		press(button(shell, "Create a project for CPU2"));
		assertEquals("", ((Text) field("Project name:", 1)).getText());
		press(button(shell, "Create a project for CPU2"));
		assertEquals("dual_cpu2", ((Text) field("Project name:", 1)).getText());

		type("Project name:", 1, "dual");
		// The CPU2 name may not equal the main name; this counts as a project-exists error.
		assertEquals(ProjectUIMessages.projectSettingsPage_error_projectExists, page().getErrorMessage());
		type("Project name:", 1, "second");
		type("Project name:", 0, "first");
		// Once edited, the CPU2 name no longer follows changes to the main name.
		assertEquals("second", ((Text) field("Project name:", 1)).getText());

		IProject p = finish("first");
		IProject slave = ResourcesPlugin.getWorkspace().getRoot().getProject("second");
		assertTrue(slave.exists());
		// The CPU2 project gets the device with the _CPU2 suffix. The main project references it
		// and gets a CPU2_PROJECT build variable pointing to it.
		assertEquals("TMS320F28379D_CPU2", configuration(slave).getSetting(IConfiguration.SETTING_DEVICE));
		assertArrayEquals(new IProject[] { slave }, p.getDescription().getReferencedProjects());
		assertEquals("${project_ref:/second}", configuration(p).getBuildVariables().get("CPU2_PROJECT"));
	}

	@Test
	public void nextWizardRemembersWhatTheUserChanged() throws Exception {
		open("MSP430", "MSP430F5529");
		type("Project name:", 0, "first");
		choose("Compiler version:", "GNU v9.3.1");
		finish("first");

		// Opens without choosing anything; the variant and compiler from the last run come back,
		// but the project name starts empty.
		open(null, null);
		assertEquals("MSP430F5529", combo("Variant:").getText());
		assertEquals("GNU v9.3.1", combo("Compiler version:").getText());
		assertEquals("", ((Text) field("Project name:", 0)).getText());
	}
}
