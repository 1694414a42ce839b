/*
 * Checks the Tool Settings property page and its store, XToolSettingsPrefStore: options with no
 * explicit value show a canonical value that comes from running the compiler, and Apply stores
 * what the editors hold. Each test gets a new MSP430F5529 CCS project from setUp, which tearDown
 * deletes. Some tests open the real properties dialog through the workbench. Others drive the
 * store directly through setSelection, passing a page that belongs to no dialog. The configuration
 * and tool helpers look up a configuration by name and a tool by its index in that configuration.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.ui.internal.UITestUtil;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** The tool settings of a CCS project, with the compiler's canonical values. */
@SuppressWarnings("restriction")
public class ToolSettingsPageTest {
	/**
	 * Made new in setUp for each test and deleted with its contents in tearDown.
	 */
	private IProject project;
	/**
	 * Set only by open(), so it stays null in the tests that call the store directly.
	 */
	private PreferenceDialog dialog;

	@Before
	public void setUp() throws Exception {
		project = ProjectCreator.INSTANCE.createCCSProject(
				new ProjectCreator.CCSProjectCreationCommand("toolSettings", Device.getInstance("MSP430F5529")), null);
	}

	@After
	public void tearDown() throws Exception {
		// Window.close sets the shell to null, so after "Apply and Close" there is nothing left to
		// close.
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// The first true also deletes the project's files on disk, so the next test can reuse the
		// name.
		project.delete(true, true, null);
	}

	private ICConfigurationDescription configuration(String name) {
		// The false asks for a read-only description, which is enough for looking things up.
		return CoreModel.getDefault().getProjectDescription(project, false).getConfigurationByName(name);
	}

	private ITool tool(String configuration, int index) {
		// In this project index 0 is the compiler, 1 the linker and 2 the hex tool, as the tests
		// below use them.
		return ManagedBuildManager.getConfigurationForDescription(configuration(configuration)).getTools()[index];
	}

	/** A page in a container of its own, as each properties dialog is. */
	private static PreferencePage page() {
		// Never shown, so it builds no controls; the store only needs it as the place to put
		// messages, which the tests read with getMessage.
		PreferencePage page = new PreferencePage() {
			@Override
			protected Control createContents(Composite parent) {
				return null;
			}
		};
		// Every call builds a new container, and the store treats a new container as a new dialog:
		// its cache of compiler results is dropped, as the last test shows.
		page.setContainer(new IPreferencePageContainer() {
			public IPreferenceStore getPreferenceStore() {
				return null;
			}

			public void updateButtons() {
			}

			public void updateMessage() {
			}

			public void updateTitle() {
			}
		});
		return page;
	}

	private static Text text(Shell shell, String value) {
		// Text fields are found by their current contents, so after setText the next lookup must
		// use the new value.
		return UITestUtil.find(shell, Text.class, t -> t.getText().equals(value));
	}

	/** Project > Properties > Tool Settings. */
	private Shell open() {
		// The page id makes Tool Settings the selected page; with blocking off, open returns at
		// once, and spin lets the page build its controls.
		dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project,
				"com.ti.ccstudio.project.ui.properties.toolSettings", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		UITestUtil.spin();
		return dialog.getShell();
	}

	@Test
	public void pageShowsCanonicalValuesAndOkStoresTheValueEditorsFlag() {
		Shell shell = open();

		// the optimisation level has no value: the compiler's canonical one is shown, checked
		Button level = UITestUtil.button(shell, "Optimization level");
		// The box is checked because the option has no explicit value and shows the canonical one.
		assertTrue(level.getSelection());
		// "off" is the canonical level; "fast" is not valid, so Apply reports the compiler's
		// warning on the page.
		text(shell, "off").setText("fast");
		UITestUtil.press(UITestUtil.button(shell, "Apply"));
		DialogPage page = (DialogPage) dialog.getSelectedPage();
		// The warning quotes the whole flag, because this editor holds "--opt_level=..." rather
		// than the bare level.
		assertEquals("unknown option \"--opt_level=fast\" ignored", page.getMessage());
		assertEquals(IMessageProvider.WARNING, page.getMessageType());

		text(shell, "fast").setText("2");
		UITestUtil.press(UITestUtil.button(shell, "Apply and Close"));
		// Example: typing "2" stores the raw value "--opt_level=2".
		Option optLevel = (Option) tool("Debug", 0).getOptionById("compiler.OPT_LEVEL");
		assertEquals("--opt_level=2", optLevel.getRawValue());
		// options left alone keep no explicit value
		assertNull(((Option) tool("Debug", 0).getOptionById("compiler.OPT_FOR_SPEED")).getRawValue());
	}

	@Test
	public void restoreDefaultsLeavesNoExplicitValueSoTheCanonicalValuesShow() {
		Shell shell = open();
		// The first SWT List in the shell is the tool list.
		org.eclipse.swt.widgets.List tools = UITestUtil.find(shell, org.eclipse.swt.widgets.List.class, l -> true);
		tools.select(1); // the linker
		// select() fires no event of its own, so the Selection event the page listens for is sent
		// by hand.
		tools.notifyListeners(SWT.Selection, new Event());
		UITestUtil.press(UITestUtil.button(shell, "Restore Defaults"));
		UITestUtil.press(UITestUtil.button(shell, "Apply"));

		// After Restore Defaults the stored value is null, yet the field still shows the canonical
		// 160.
		assertNull(((Option) tool("Debug", 1).getOptionById("linker.STACK_SIZE")).getRawValue());
		assertFalse(UITestUtil.findAll(shell, Text.class, t -> t.getText().equals("160")).isEmpty());
	}

	@Test
	public void optionsWithoutValueGetTheCanonicalValueOfTheirType() throws Exception {
		XToolSettingsPrefStore store = XToolSettingsPrefStore.getDefault();
		PreferencePage page = page();
		ITool compiler = tool("Debug", 0);
		// Loads the chosen tool's options into the store; any message goes to the given page.
		store.setSelection(configuration("Debug"), new ToolListElement(compiler), null, page);
		// The value's type sets its form: enumerations give the value's name, integers a string,
		// booleans a Boolean, and path lists a List.
		assertEquals("1", store.getOptionValue("compiler.OPT_FOR_SPEED")); // enumerated: the value's name
		assertEquals("--opt_level=off", store.getOptionValue("compiler.OPT_LEVEL")); // edited as a whole flag
		assertNull(page.getMessage());

		ITool linker = tool("Debug", 1);
		store.setSelection(configuration("Debug"), new ToolListElement(linker), null, page);
		assertEquals("160", store.getOptionValue("linker.STACK_SIZE"));
		assertEquals(Boolean.TRUE, store.getOptionValue("linker.REREAD_LIBS"));
		// Expands the macro against the linker's own configuration, so the comparison is made with
		// the expanded path.
		String lib = CTIProjectCoreUtils.expandMacros("${CG_TOOL_ROOT}/lib", CTIProjectCoreUtils.getConfiguration(linker));
		assertEquals(List.of(lib), store.getOptionValue("linker.SEARCH_PATH"));

		// an explicit value wins; the "none" value of an enumeration asks the compiler again
		Option speed = (Option) compiler.getOptionById("compiler.OPT_FOR_SPEED");
		// An explicit enumeration value is reported as it is, with no canonical lookup.
		speed.setRawValue("compiler.OPT_FOR_SPEED.3");
		store.setSelection(configuration("Debug"), new ToolListElement(compiler), null, page);
		assertEquals("compiler.OPT_FOR_SPEED.3", store.getOptionValue("compiler.OPT_FOR_SPEED"));
		// The "_none" value counts as no value, so the canonical "1" comes back.
		speed.setRawValue("compiler.OPT_FOR_SPEED._none");
		store.setSelection(configuration("Debug"), new ToolListElement(compiler), null, page);
		assertEquals("1", store.getOptionValue("compiler.OPT_FOR_SPEED"));

		// neither the hex tool nor a GNU tool is canonicalised; a blank hex output file shows the default name
		ITool hex = tool("Debug", 2);
		// A null command line means the tool gets no canonical values.
		assertNull(XToolSettingsPrefStore.getToolCommandLine(hex));
		ProjectCreator.CCSProjectCreationCommand gnu = new ProjectCreator.CCSProjectCreationCommand("toolSettingsGnu",
				Device.getInstance("MSP430F5529"));
		gnu.toolChain = ToolChain.GNU;
		gnu.toolVersion = Version.parse("GNU v9.3.1");
		IProject gnuProject = ProjectCreator.INSTANCE.createCCSProject(gnu, null);
		try {
			ICConfigurationDescription gnuConfiguration = CoreModel.getDefault().getProjectDescription(gnuProject, false)
					.getActiveConfiguration();
			ITool gnuCompiler = ManagedBuildManager.getConfigurationForDescription(gnuConfiguration).getTools()[0];
			assertNull(XToolSettingsPrefStore.getToolCommandLine(gnuCompiler));
		} finally {
			gnuProject.delete(true, true, null);
		}
		store.setSelection(configuration("Debug"), new ToolListElement(hex), null, page);
		// The name comes from the project name with a .hex ending.
		assertEquals("toolSettings.hex", store.getString("hex.OUTPUT_FILE"));
	}

	@Test
	public void anotherConfigurationsPageRunsTheCompilerAgain() {
		XToolSettingsPrefStore store = XToolSettingsPrefStore.getDefault();
		// The compiler runs in the configuration's build folder, so whether this folder exists
		// shows whether it ran for Release.
		File releaseFolder = project.getLocation().append("Release").toFile();
		PreferencePage page = page();
		store.setSelection(configuration("Debug"), new ToolListElement(tool("Debug", 0)), null, page);
		assertTrue(project.getFolder("Debug").exists());

		// same command line in the same dialog: the cached result is used, the compiler does not run
		store.setSelection(configuration("Release"), new ToolListElement(tool("Release", 0)), null, page);
		// Same page, so the cached result is used and the Release folder is never made.
		assertFalse(releaseFolder.exists());
		// another dialog: the cache is dropped and the compiler runs in the Release build folder
		store.setSelection(configuration("Release"), new ToolListElement(tool("Release", 0)), null, page());
		assertTrue(releaseFolder.exists());
	}
}
