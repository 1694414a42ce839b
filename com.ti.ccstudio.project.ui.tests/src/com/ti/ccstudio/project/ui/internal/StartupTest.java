package com.ti.ccstudio.project.ui.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.ui.internal.preferences.DynamicPreferencePageManager;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

/** J1: the workbench start runs ProjectUIStartup.earlyStartup and the activator registers the listener. */
public class StartupTest {

	@Test
	public void startupInitialisesModelsPagesAndListener() throws Exception {
		assertTrue("Build preference page registered by earlyStartup", UITestUtil.waitFor(() -> PlatformUI.getWorkbench()
				.getPreferenceManager().find(DynamicPreferencePageManager.BUILD_PAGE_ID) != null, 30_000));
		assertTrue("device model loaded", UITestUtil.waitFor(DeviceModelLoader.INSTANCE::isInitialized, 30_000));
		assertFalse(ISAFamily.getInstances().isEmpty());

		Field field = ProjectStateMonitor.class.getDeclaredField("listeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(ProjectStateMonitor.INSTANCE);
		assertNotNull(listeners.stream().filter(l -> l instanceof ProjectStateListener).findAny().orElse(null));
	}
}
