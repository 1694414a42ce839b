/*
 * Drives the MPU and IPE tabs on the General property page of a project created for a given
 * device, then checks the linker and compiler DEFINE and LIBRARY values that OK writes, and that
 * reopening the dialog shows them again. Some tests seed stored state through a configuration
 * setting and the linker options before opening. tab() selects a tab by title and returns its
 * body, manual() switches the radio mode, and texts() and boxes() collect a tab's controls in
 * widget order, which the indices below rely on.
 */
package com.ti.ccstudio.project.ui.internal.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;
import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.UITestUtil;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.ui.internal.CommonProjectUIMessages;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;

/** The MSP430 MPU and IPE tabs of a project's configuration properties. */
public class Msp430MemoryProtectionPageTest {
	/**
	 * Tab titles; tab() returns null for one the device does not have.
	 */
	private static final String MPU = CommonProjectUIMessages.configurationPropertiesPage_msp430Mpu_type;
	private static final String IPE = CommonProjectUIMessages.configurationPropertiesPage_msp430Ipe_type;
	private IProject project;
	private PreferenceDialog dialog;
	/**
	 * Set by open(); its error message and validity are checked.
	 */
	private ConfigurationPropertiesPage page;

	@After
	public void tearDown() throws CoreException {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		if (project != null) {
			// Null when create was never reached or failed.
			project.delete(true, true, null);
		}
	}

	private void create(String device) throws CoreException {
		project = ProjectCreator.INSTANCE.createCCSProject(new CCSProjectCreationCommand("mem_" + device,
				Device.getInstance(device)), new CommonServiceCallback(IStatus.WARNING), new NullProgressMonitor());
	}

	/** Project > Properties > General, whose configuration page shows the tabs. */
	private void open() {
		dialog = PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project,
				DynamicPropertiesPageManager.GENERAL_PAGE_ID, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		UITestUtil.spin();
		// The General page selected here is the configuration page holding the tabs.
		page = (ConfigurationPropertiesPage) dialog.getSelectedPage();
	}

	/** Shows the tab of the type and returns its body, or null when there is no such tab. */
	private Composite tab(String type) {
		TabFolder folder = UITestUtil.find(dialog.getShell(), TabFolder.class, f -> true);
		for (TabItem item : folder.getItems()) {
			if (item.getText().equals(type)) {
				// Selecting and spinning shows the tab's body before it is searched.
				folder.setSelection(item);
				UITestUtil.spin();
				return (Composite) item.getControl();
			}
		}
		return null;
	}

	private void ok() {
		// The OK label comes from JFace resources, so the text matches the running locale.
		UITestUtil.press(UITestUtil.button(dialog.getShell(), JFaceResources.getString("PreferencesDialog.okButtonLabel")));
	}

	/** Chooses the manual configuration, as a click on the radio button does. */
	private static void manual(Composite tab, boolean manual) {
		Button on = UITestUtil.button(tab, manual ? ProjectUIMessages.msp430_MemoryAccess_manualConfig_button
				: ProjectUIMessages.msp430_MemoryAccess_useLinkerCmdFile_button_mpu);
		Button off = UITestUtil.button(tab, !manual ? ProjectUIMessages.msp430_MemoryAccess_manualConfig_button
				: ProjectUIMessages.msp430_MemoryAccess_useLinkerCmdFile_button_mpu);
		// press() selects only the pressed radio and setting a selection in code does not clear
		// its sibling, so the other one is cleared first.
		off.setSelection(false);
		UITestUtil.press(on);
	}

	private static List<Text> texts(Composite tab) {
		return UITestUtil.findAll(tab, Text.class, t -> true);
	}

	private static List<Button> boxes(Composite tab, String text) {
		return UITestUtil.findAll(tab, Button.class, b -> b.getText().equals(text));
	}

	private IConfiguration configuration() {
		return ManagedBuildManager.getConfigurationForDescription(
				CoreModel.getDefault().getProjectDescription(project, false).getActiveConfiguration());
	}

	private ITool tool(boolean linker) {
		IConfiguration c = configuration();
		return linker ? CTIProjectCoreUtils.getLinkerTool(c.getToolChain()) : CTIProjectCoreUtils.getCompilerTool(c.getToolChain());
	}

	@SuppressWarnings("unchecked")
	private List<String> option(boolean linker, String key) {
		// The option is looked up by superclass id, "DEFINE" or "LIBRARY" here, and its value is
		// read as a string list.
		return (List<String>) tool(linker).getOptionBySuperClassId(key).getValue();
	}

	private void setLinkerOption(String key, String... values) throws Exception {
		IOption option = tool(true).getOptionBySuperClassId(key);
		CTIProjectCoreUtils.setBuildOption(tool(true), option, Arrays.asList(values), true);
	}

	@Test
	public void manualBordersAndAccessRightsGoToTheLinkerAndShowAgain() throws Exception {
		create("MSP430FR5969");
		open();
		// This device has no IPE tab, and MPU is enabled by default.
		assertNull(tab(IPE));
		Composite mpu = tab(MPU);
		assertTrue(UITestUtil.button(mpu, ProjectUIMessages.msp430_MemoryAccess_enable_button_mpu).getSelection());
		manual(mpu, true);
		List<Text> texts = texts(mpu);
		// Text 0 is segment 1's start; text 2 is the border 1 input, and text 1 follows whatever
		// it holds.
		assertEquals("0x4400", texts.get(0).getText());
		texts.get(2).setText("0x9000");
		assertEquals("0x9000", texts.get(1).getText());
		Button execute1 = boxes(mpu, "Execute").get(0);
		assertTrue(execute1.getSelection());
		// Unticks Execute for the first segment.
		UITestUtil.press(execute1);
		ok();

		// Expected order: enable, manual, the two borders, access 1 to 3, access 0, then
		// _MPU_SEGIE; ACCESS1=1 reflects the unticked Execute.
		assertEquals(Arrays.asList("_MPU_ENABLE", "_MPU_MANUAL", "_MPU_SEGB1=0x9000", "_MPU_SEGB2=0xC000", "_MPU_ACCESS1=1",
				"_MPU_ACCESS2=3", "_MPU_ACCESS3=7", "_MPU_ACCESS0=3", "_MPU_SEGIE"), option(true, "DEFINE"));
		// The compiler's defines are expected to include every linker define.
		assertTrue(option(false, "DEFINE").containsAll(option(true, "DEFINE")));
		// Manual mode adds the init library.
		assertEquals(Arrays.asList("mpu_init.lib"), option(true, "LIBRARY"));

		open();
		mpu = tab(MPU);
		assertTrue(UITestUtil.button(mpu, ProjectUIMessages.msp430_MemoryAccess_manualConfig_button).getSelection());
		assertEquals("0x9000", texts(mpu).get(1).getText());
		assertEquals("0x9000", texts(mpu).get(2).getText());
		// Reopening shows the stored manual mode, border and rights.
		assertFalse(boxes(mpu, "Execute").get(0).getSelection());
		assertTrue(boxes(mpu, "Read").get(0).getSelection());
	}

	@Test
	public void anInvalidRangeIsThePageError() throws Exception {
		create("MSP430FR5969");
		open();
		Composite mpu = tab(MPU);
		manual(mpu, true);
		Text border1 = texts(mpu).get(2);
		border1.setText("0xC800"); // after border 2
		// Each setText fires Modify, so the error shows at once; 0xC800 lies past border 2.
		assertEquals(ProjectUIMessages.msp430_MemoryAccess_error_invalidRange, page.getErrorMessage());
		assertFalse(page.isValid());
		// Text that is not a number gives the same error.
		border1.setText("zz");
		assertEquals(ProjectUIMessages.msp430_MemoryAccess_error_invalidRange, page.getErrorMessage());
		border1.setText("0x8500");
		// Focus-out rewrites 0x8500 as 0x8400, which is valid, so the error clears.
		border1.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
		assertEquals("0x8400", border1.getText());
		assertNull(page.getErrorMessage());
		assertTrue(page.isValid());

		border1.setText("0x");
		manual(mpu, false);
		// An invalid border no longer counts once manual mode is off.
		assertNull(page.getErrorMessage());
	}

	@Test
	public void storedAccessBitmasksShowAndAreWrittenBack() throws Exception {
		create("MSP430FR5969");
		configuration().setSetting("msp430.mpu.options", "enabled:true;mode:1;");
		// Seeds manual mode with segment 2 rights 5 and segment 0 rights 6 next to an unrelated
		// define.
		setLinkerOption("DEFINE", "FOO=1", "_MPU_ENABLE", "_MPU_MANUAL", "_MPU_ACCESS2=5", "_MPU_ACCESS0=6");
		open();
		Composite mpu = tab(MPU);
		List<Button> read = boxes(mpu, "Read"), write = boxes(mpu, "Write"), execute = boxes(mpu, "Execute");
		// Box index 1 shows ACCESS2 and index 3 shows ACCESS0: 5 appears as read and execute, 6 as
		// write and execute, so read is 1, write 2 and execute 4, which also fits ACCESS1=1 above.
		assertTrue(read.get(1).getSelection() && !write.get(1).getSelection() && execute.get(1).getSelection());
		assertTrue(!read.get(3).getSelection() && write.get(3).getSelection() && execute.get(3).getSelection());
		ok();

		List<String> defines = option(true, "DEFINE");
		// The unrelated define keeps first place, and the stored rights are written back
		// unchanged.
		assertEquals("FOO=1", defines.get(0));
		assertTrue(defines.containsAll(Arrays.asList("_MPU_ACCESS2=5", "_MPU_ACCESS0=6")));
	}

	@Test
	public void restoreDefaultsShowsTheDevicesSegmentsAndRightsAndOkStoresThem() throws Exception {
		create("MSP430FR5969");
		configuration().setSetting("msp430.mpu.options", "enabled:true;mode:1;");
		setLinkerOption("DEFINE", "_MPU_ENABLE", "_MPU_MANUAL", "_MPU_SEGB1=0x9000", "_MPU_ACCESS2=5");
		open();
		assertEquals("0x9000", texts(tab(MPU)).get(1).getText());
		// Restore Defaults replaces the stored 0x9000 border with the device's own.
		UITestUtil.press(UITestUtil.button(dialog.getShell(), "Restore Defaults"));
		Composite mpu = tab(MPU);
		assertEquals("0x8000", texts(mpu).get(1).getText());
		// Default rights for segment 2 are write without execute, stored as ACCESS2=3, read plus
		// write.
		assertTrue(boxes(mpu, "Write").get(1).getSelection() && !boxes(mpu, "Execute").get(1).getSelection());
		ok();

		assertTrue(option(true, "DEFINE").containsAll(Arrays.asList("_MPU_SEGB1=0x8000", "_MPU_ACCESS2=3")));
	}

	@Test
	public void initLibraryComesFirstForMpuAndStaysInPlaceForIpe() throws Exception {
		create("MSP430FR5994");
		// Both init libraries are seeded after a.lib.
		setLinkerOption("LIBRARY", "a.lib", "ipe_init.lib", "mpu_init.lib");
		open();
		// The stored defines show both modules enabled afterwards, so each press turns its box on.
		UITestUtil.press(UITestUtil.button(tab(MPU), ProjectUIMessages.msp430_MemoryAccess_enable_button_mpu));
		Composite ipe = tab(IPE);
		UITestUtil.press(UITestUtil.button(ipe, ProjectUIMessages.msp430_MemoryAccess_enable_button_ipe));
		ok();

		// mpu_init.lib is moved to the front while ipe_init.lib keeps its place.
		assertEquals(Arrays.asList("mpu_init.lib", "a.lib", "ipe_init.lib"), option(true, "LIBRARY"));
		// Without manual mode only the two enable defines are written.
		assertEquals(Arrays.asList("_MPU_ENABLE", "_IPE_ENABLE"), option(true, "DEFINE"));
	}

	@Test
	public void disablingRemovesTheDefinesAndTheInitLibrary() throws Exception {
		create("MSP430FR5969");
		setLinkerOption("DEFINE", "FOO=1");
		open();
		manual(tab(MPU), true);
		// Manual mode adds mpu_init.lib, which disabling below has to remove.
		ok();
		assertTrue(option(true, "LIBRARY").contains("mpu_init.lib"));

		open();
		Button enable = UITestUtil.button(tab(MPU), ProjectUIMessages.msp430_MemoryAccess_enable_button_mpu);
		// Unticks the enable box.
		UITestUtil.press(enable);
		ok();
		// Only the unrelated define remains, the compiler keeps no _MPU_ define and the library
		// list is empty.
		assertEquals(Arrays.asList("FOO=1"), option(true, "DEFINE"));
		assertFalse(option(false, "DEFINE").stream().anyMatch(d -> d.startsWith("_MPU_")));
		assertEquals(Arrays.asList(), option(true, "LIBRARY"));

		open();
		// A third open shows MPU still disabled.
		assertFalse(UITestUtil.button(tab(MPU), ProjectUIMessages.msp430_MemoryAccess_enable_button_mpu).getSelection());
	}
}
