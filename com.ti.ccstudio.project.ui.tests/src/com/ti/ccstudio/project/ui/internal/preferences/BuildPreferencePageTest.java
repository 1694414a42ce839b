/*
 * Opens Window > Preferences at the Build page as a non-blocking dialog and drives its widgets:
 * the verbosity level combo, the auto-show Problems view check box and the description label that
 * follows the level. Values are checked both in the widgets and in the stored preferences, across
 * Apply and Close, Restore Defaults and Cancel.
 */
package com.ti.ccstudio.project.ui.internal.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPreferences;
import com.ti.ccstudio.project.ui.internal.UITestUtil;
import com.ti.common.project.core.internal.CommonProjectCorePreferences;
import com.ti.common.project.core.internal.build.BuildVerbosityPolicy.Level;

/** Window > Preferences > Build. */
public class BuildPreferencePageTest {
	/**
	 * Set by open(); tearDown closes it if a failed assertion left it open.
	 */
	private PreferenceDialog dialog;

	@After
	public void tearDown() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// Both preferences the test writes are reset so the next test does not see them.
		CommonProjectCorePreferences.setBuildVerbosityLevel(null);
		ProjectUIPreferences.setAutoShowProblemsView(null);
	}

	private Shell open() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// The page is registered at startup, possibly after the test starts, so its presence is
		// polled for up to 30 s.
		UITestUtil.waitFor(() -> PlatformUI.getWorkbench().getPreferenceManager()
				.find(DynamicPreferencePageManager.BUILD_PAGE_ID) != null, 30_000);
		dialog = PreferencesUtil.createPreferenceDialogOn(shell, DynamicPreferencePageManager.BUILD_PAGE_ID, null, null);
		// Non-blocking so open() returns while the dialog shows; the spin lets the page build its
		// controls.
		dialog.setBlockOnOpen(false);
		dialog.open();
		UITestUtil.spin();
		return dialog.getShell();
	}

	private static Combo levels(Shell shell) {
		// The level combo is the one with DEBUG among its items.
		return UITestUtil.find(shell, Combo.class, c -> c.indexOf(Level.DEBUG.toString()) >= 0);
	}

	private static Button autoShow(Shell shell) {
		// button() compares texts with '&' removed, so the message's mnemonic is stripped as well.
		return UITestUtil.button(shell, ProjectUIMessages.buildPreferencePage_autoShowProblemsView.replace("&", ""));
	}

	private static void select(Combo combo, Level level) {
		// setText fires no Selection event, so the listeners are notified as a user's choice would
		// notify them.
		combo.setText(level.toString());
		combo.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	public void okStoresLevelAndAutoShowAndRestoreDefaultsResetsBoth() {
		Shell shell = open();
		Combo combo = levels(shell);
		// One combo item per Level value.
		assertEquals(Level.values().length, combo.getItemCount());
		assertEquals(Level.DEFAULT.toString(), combo.getText());
		select(combo, Level.VERBOSE);
		Button box = autoShow(shell);
		// The box is ticked by default; the press below unticks it.
		assertTrue(box.getSelection());
		UITestUtil.press(box);
		UITestUtil.press(UITestUtil.button(shell, "Apply and Close"));

		assertEquals(Level.VERBOSE, CommonProjectCorePreferences.getBuildVerbosityLevel());
		assertFalse(ProjectUIPreferences.getAutoShowProblemsView());

		shell = open();
		assertEquals(Level.VERBOSE.toString(), levels(shell).getText());
		assertFalse(autoShow(shell).getSelection());
		// Restore Defaults changes only the widgets; the stored values change on Apply and Close,
		// as the Cancel check below shows.
		UITestUtil.press(UITestUtil.button(shell, "Restore Defaults"));
		assertEquals(Level.DEFAULT.toString(), levels(shell).getText());
		assertTrue(autoShow(shell).getSelection());
		// Cancel keeps what was stored
		UITestUtil.press(UITestUtil.button(shell, "Cancel"));
		assertEquals(Level.VERBOSE, CommonProjectCorePreferences.getBuildVerbosityLevel());
		assertFalse(ProjectUIPreferences.getAutoShowProblemsView());

		shell = open();
		// Restoring defaults and then applying stores the defaults.
		UITestUtil.press(UITestUtil.button(shell, "Restore Defaults"));
		UITestUtil.press(UITestUtil.button(shell, "Apply and Close"));
		assertEquals(Level.DEFAULT, CommonProjectCorePreferences.getBuildVerbosityLevel());
		assertTrue(ProjectUIPreferences.getAutoShowProblemsView());
	}

	@Test
	public void descriptionNumbersTheLinesOfEachLevel() {
		Shell shell = open();
		Combo combo = levels(shell);
		// The description is the wrapping label whose text starts with "1", its first numbered
		// line.
		Label description = UITestUtil.find(shell, Label.class, l -> (l.getStyle() & SWT.WRAP) != 0 && l.getText().startsWith("1"));

		select(combo, Level.SILENT);
		// One numbered line per level: SILENT has 1, VERBOSE 2, DEBUG 3, each line starting with
		// its number.
		assertEquals(1, description.getText().split("\n").length);
		select(combo, Level.VERBOSE);
		assertEquals(2, description.getText().split("\n").length);
		assertTrue(description.getText().split("\n")[1].startsWith("2"));
		select(combo, Level.DEBUG);
		String[] lines = description.getText().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[2].startsWith("3") && lines[2].endsWith("--verbose_diagnostics"));
	}
}
