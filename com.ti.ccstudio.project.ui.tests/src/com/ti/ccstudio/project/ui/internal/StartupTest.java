/*
 * Checks that workbench start has run the plug-in's startup hook, by looking for the Build
 * preference page it registers and for loaded ISA families.
 */
package com.ti.ccstudio.project.ui.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.ui.internal.preferences.DynamicPreferencePageManager;

/** The workbench start runs ProjectUIStartup.earlyStartup, which initialises the models and pages. */
public class StartupTest {

	@Test
	public void startupInitialisesModelsAndPages() throws Exception {
		// The hook can finish after the test begins, so the page lookup is polled for up to 30 s
		// while the event loop runs.
		assertTrue("Build preference page registered by earlyStartup", UITestUtil.waitFor(() -> PlatformUI.getWorkbench()
				.getPreferenceManager().find(DynamicPreferencePageManager.BUILD_PAGE_ID) != null, 30_000));
		assertFalse(ISAFamily.getInstances().isEmpty());
	}
}
