/*
 * Drives Project > Properties > General for a freshly created project: reads and sets the family,
 * variant, compiler version and linker command file combos, toggles basic and advanced mode, and
 * checks the stored configuration after Apply and Close. A toolchain or family change opens a
 * warning box, which okAnsweringWarning answers from a timer while the box's own loop runs; a
 * toolchain change is expected to add a configuration, a family change to duplicate the project.
 * tearDown deletes every workspace project, copies included, and resets the shared basic-mode
 * switch.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.UITestUtil;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.ui.internal.CommonUIMessages;

/** Project > Properties > General of a CCS project. */
public class GeneralSettingsPageTest {
	/**
	 * Label texts whose next sibling is the combo to read or set.
	 */
	private static final String COMPILER = ProjectUIMessages.configurationPropertiesPageContribution_codegenToolsVersion;
	private static final String CMD = ProjectUIMessages.configurationPropertiesPageContribution_cmd;
	private PreferenceDialog dialog;

	@After
	public void tearDown() throws CoreException {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// The singleton's flag outlives each test, and the first test toggles it.
		DynamicPropertiesPageManager.INSTANCE.setBasicMode(false);
		// Deletes every project, including the copy the family test makes and the project it
		// creates first.
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			p.delete(true, true, null);
		}
	}

	private static IProject create(String name) throws CoreException {
		return ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand(name, Device.getInstance("MSP430FR5969")),
				new CommonServiceCallback(IStatus.WARNING), null);
	}

	private static IConfiguration active(IProject project) {
		// false gives a read-only description, enough for reading settings.
		return (IConfiguration) CoreModel.getDefault().getProjectDescription(project, false).getActiveConfiguration();
	}

	private Shell open(IProject project) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		dialog = PreferencesUtil.createPropertyDialogOn(shell, project, DynamicPropertiesPageManager.GENERAL_PAGE_ID, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		UITestUtil.spin();
		return dialog.getShell();
	}

	private static Combo combo(Shell shell, String label) {
		Label l = UITestUtil.find(shell, Label.class, x -> x.getText().equals(label));
		// The combo is the control right after the label in its parent's children; a different
		// order there would break the cast.
		List<Control> siblings = List.of(l.getParent().getChildren());
		return (Combo) siblings.get(siblings.indexOf(l) + 1);
	}

	private static void select(Shell shell, String label, String text) {
		Combo combo = combo(shell, label);
		combo.setText(text);
		// Modify listeners are notified explicitly, and the spin lets dependent combos refill;
		// choosing a family, for example, changes the variant and compiler shown.
		combo.notifyListeners(SWT.Modify, new Event());
		UITestUtil.spin();
	}

	/** Presses OK; the warning box it opens is answered from its own event loop. Returns the warning. */
	private static String okAnsweringWarning(Shell shell) {
		String[] text = new String[1];
		Display display = Display.getCurrent();
		// First poll after 200 ms, then every 100 ms for at most 100 polls, about 10 s in all.
		display.timerExec(200, new Runnable() {
			int tries;

			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && CommonUIMessages.messageBox_warningTitle.equals(s.getText())) {
						// All label texts are joined without a separator, so the contains checks
						// find phrases anywhere in the box.
						text[0] = UITestUtil.findAll(s, Label.class, l -> true).stream().map(Label::getText).collect(Collectors.joining());
						// Selection is notified directly instead of through press(), so no extra
						// spin runs inside the box's own loop.
						UITestUtil.button(s, "OK").notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				if (++tries < 100) {
					display.timerExec(100, this);
				}
			}
		});
		// Apply and Close opens the box; the timer answers it while it blocks.
		UITestUtil.press(UITestUtil.button(shell, "Apply and Close"));
		// String.valueOf turns a missing warning into "null", so the contains assertions fail
		// showing that text instead of with a NullPointerException.
		return String.valueOf(text[0]);
	}

	@Test
	public void pageShowsConfigurationAndOkStoresCompilerAndAdvancedSetting() throws Exception {
		IProject project = create("general");
		Shell shell = open(project);
		assertEquals("MSP430", combo(shell, ProjectUIMessages.configurationPropertiesPageContribution_family).getText());
		assertEquals("MSP430FR5969", combo(shell, ProjectUIMessages.configurationPropertiesPageContribution_variant).getText());
		assertEquals("TI v21.6.1.LTS", combo(shell, COMPILER).getText());
		assertEquals("lnk_msp430fr5969.cmd", combo(shell, CMD).getText());
		// With basic mode reset in tearDown, the page opens in advanced mode.
		assertEquals("General (Advanced settings)", ((IPreferencePage) dialog.getSelectedPage()).getTitle());

		// the basic/advanced switch hides and shows the linker command file row
		Link modeSwitch = UITestUtil.find(shell, Link.class, l -> true);
		// The page's one Link toggles the mode; basic mode drops the linker command file row and
		// retitles the page.
		modeSwitch.notifyListeners(SWT.Selection, new Event());
		assertTrue(DynamicPropertiesPageManager.INSTANCE.isBasicMode());
		assertEquals("General", ((IPreferencePage) dialog.getSelectedPage()).getTitle());
		assertTrue(UITestUtil.findAll(shell, Label.class, l -> l.getText().equals(CMD)).isEmpty());
		assertTrue(modeSwitch.getText().contains(ProjectUIMessages.dynamicPropertiesPageManager_showAdvancedSettings));
		// Toggled back so the linker command file row exists for the select below.
		modeSwitch.notifyListeners(SWT.Selection, new Event());

		select(shell, COMPILER, "TI v20.2.7.LTS");
		select(shell, CMD, "lnk_msp430fr5994.cmd");
		UITestUtil.press(UITestUtil.button(shell, "Apply and Close"));

		IConfiguration configuration = active(project);
		// The chosen compiler and linker file are stored in the active configuration.
		assertEquals("TI v20.2.7.LTS", configuration.getSetting(IConfiguration.SETTING_TOOL_VERSION));
		assertEquals("lnk_msp430fr5994.cmd", configuration.getSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE));
		// the file chosen from the device's list is put into the project, so the page shows it again
		assertTrue(project.getFile("lnk_msp430fr5994.cmd").exists());
		assertEquals("lnk_msp430fr5994.cmd", combo(open(project), CMD).getText());
	}

	@Test
	public void toolchainChangeWarnsWithNewConfigurationNameAndSavesIntoIt() throws Exception {
		IProject project = create("toolchain");
		Shell shell = open(project);
		select(shell, COMPILER, "GNU v9.3.1");
		String warning = okAnsweringWarning(shell);

		// The warning is expected to name both toolchains and the new configuration, "Debug_GNU".
		assertTrue(warning, warning.contains("from TI to GNU") && warning.contains("\"Debug_GNU\""));
		IConfiguration configuration = active(project);
		// The new configuration is active, with the new toolchain, its version and a linker file
		// for it, while the original Debug configuration keeps its compiler version.
		assertEquals("Debug_GNU", configuration.getName());
		assertEquals(ToolChain.GNU, CTIProjectCoreUtils.getToolChain(configuration));
		assertEquals("GNU v9.3.1", configuration.getSetting(IConfiguration.SETTING_TOOL_VERSION));
		assertEquals("msp430fr5969.ld", configuration.getSetting(IConfiguration.SETTING_LINKER_COMMAND_FILE));
		IConfiguration debug = (IConfiguration) CoreModel.getDefault().getProjectDescription(project, false).getConfigurationByName("Debug");
		assertEquals("TI v21.6.1.LTS", debug.getSetting(IConfiguration.SETTING_TOOL_VERSION));
	}

	private static void file(IProject project, String path) throws CoreException {
		// An empty file; force is true.
		project.getFile(path).create(new ByteArrayInputStream(new byte[0]), true, null);
	}

	@SuppressWarnings("unchecked")
	private static List<String> values(IProject project, boolean includes) {
		// The compiler of the active configuration; includes chooses the include path option,
		// otherwise the defined symbols option.
		ITool compiler = CTIProjectCoreUtils.getCompilerTool(active(project).getToolChain());
		return (List<String>) (includes ? ProjectCoreUtils.getIncludePathOption(compiler)
				: ProjectCoreUtils.getDefinedSymbolsOption(compiler)).getValue();
	}

	@Test
	public void familyChangeWarnsAndDuplicatesProjectWithFilesLinksVariablesAndNonDefaultOptions() throws Exception {
		// This project exists before the family change; the copy is expected under
		// blinky__C2000(2).
		create("blinky__C2000");
		IProject project = create("blinky__MSP430(2)");
		// links are made under their target's name (the creation command gets no other)
		File external = new File(Files.createTempDirectory("ext").toFile(), "libs");
		external.mkdir();
		new File(external, "lib.h").createNewFile();
		// A header outside the project, linked into it below.
		File header = File.createTempFile("ext", ".h");
		project.getFolder("src").create(true, true, null);
		project.getFolder("targetConfigs").create(true, true, null);
		project.getFolder("Debug").create(true, true, null);
		// main.c and src/util.c are expected in the copy; the hidden file, targetConfigs, the
		// Debug output and excluded.c are not.
		for (String path : new String[] { "main.c", "src/util.c", ".hidden", "targetConfigs/board.ccxml", "Debug/old_build.txt", "excluded.c" }) {
			file(project, path);
		}
		project.getFolder("libs").createLink(external.toURI(), IResource.NONE, null);
		project.getFile(header.getName()).createLink(header.toURI(), IResource.NONE, null);
		// A project path variable the copy is expected to carry with the same URI.
		project.getPathVariableManager().setURIValue("MY_LIBS", external.toURI());
		IConfiguration configuration = active(project);
		// excluded.c is excluded from the build, and the test expects that to leave it out of the
		// copy.
		configuration.setSetting(CTIProjectCoreUtils.SETTING_EXCLUDED_FROM_BUILD, "excluded.c");
		ITool compiler = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
		// Of these include paths the copy is expected to keep only "/opt/my include", unquoted;
		// the entries using ${...} variables are dropped.
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getIncludePathOption(compiler),
				List.of("${PROJECT_ROOT}", "\"${CG_TOOL_ROOT}/include\"", "${CCS_BASE_ROOT}/msp430/driverlib", "\"/opt/my include\""), false);
		// Of these symbols only MY_SYMBOL=1 is expected in the copy.
		CTIProjectCoreUtils.setBuildOption(compiler, ProjectCoreUtils.getDefinedSymbolsOption(compiler),
				List.of("__MSP430FR5969__", "MY_SYMBOL=1"), true);

		Shell shell = open(project);
		select(shell, ProjectUIMessages.configurationPropertiesPageContribution_family, "C2000");
		// Choosing the family refills the variant and compiler combos.
		assertEquals("TMS320F28027", combo(shell, ProjectUIMessages.configurationPropertiesPageContribution_variant).getText());
		assertEquals("TI v22.6.0.LTS", combo(shell, COMPILER).getText());
		String warning = okAnsweringWarning(shell);

		// The warning is expected to name both families and the copy's name.
		assertTrue(warning, warning.contains("from MSP430 to C2000") && warning.contains("\"blinky__C2000(2)\""));
		// The original project keeps its device; only the copy gets the new one.
		assertEquals("MSP430FR5969", active(project).getSetting(IConfiguration.SETTING_DEVICE));
		IProject copy = ResourcesPlugin.getWorkspace().getRoot().getProject("blinky__C2000(2)");
		assertEquals("TMS320F28027", active(copy).getSetting(IConfiguration.SETTING_DEVICE));
		// The copy has a single configuration.
		assertEquals(1, CoreModel.getDefault().getProjectDescription(copy, false).getConfigurations().length);
		for (String copied : new String[] { "main.c", "src/util.c" }) {
			assertTrue(copied, copy.getFile(copied).exists() && !copy.getFile(copied).isLinked());
		}
		// The linked folder stays a link in the copy, its content reachable through it.
		assertTrue(copy.getFolder("libs").isLinked() && copy.getFile("libs/lib.h").exists());
		assertTrue(copy.getFile(header.getName()).isLinked());
		// None of these, including the old device's linker command file, may exist in the copy.
		for (String left : new String[] { ".hidden", "targetConfigs", "Debug/old_build.txt", "excluded.c", "lnk_msp430fr5969.cmd" }) {
			assertFalse(left, copy.findMember(left) != null);
		}
		assertEquals(external, new File(copy.getPathVariableManager().getURIValue("MY_LIBS")));
		assertEquals(List.of("/opt/my include"), values(copy, true));
		assertEquals(List.of("MY_SYMBOL=1"), values(copy, false));
	}
}
