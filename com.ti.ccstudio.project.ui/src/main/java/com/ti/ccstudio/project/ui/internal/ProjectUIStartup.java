package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.devicemodel.DeviceModelLoader;
import com.ti.ccstudio.project.ui.internal.preferences.DynamicPreferencePageManager;
import com.ti.ccstudio.project.ui.internal.properties.DynamicPropertiesPageManager;
import com.ti.ccstudio.project.ui.internal.wizards.importexport.GeneralProjectImportWizardValidator;

import org.eclipse.ui.IStartup;

/**
 * This class entrypoint is used to perform initialization tasks on the
 * {@link ProjectUIPlugin UI bundle} layer.
 */
public class ProjectUIStartup
    implements IStartup
{
	/*
	 * Overrides for IStartup
	 */
	public void earlyStartup()
	{
	    // Initialize singletons
        GeneralProjectImportWizardValidator.INSTANCE.initialize();
        // Per IStartup, earlyStartup runs on a background thread after the workbench starts. None
        // of these calls may touch widgets directly.
        DynamicPreferencePageManager.INSTANCE.initialize();
        DynamicPropertiesPageManager.INSTANCE.initialize();

        // Initialize global models
        DeviceModelLoader.INSTANCE.initialize(true);
        BuildModelLoader.initialize();
	}
}
