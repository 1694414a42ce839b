package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Manages the project property pages this plug-in contributes at run time, and the basic/advanced
 * display mode they share (kept in the plug-in preferences).
 */
public enum DynamicPropertiesPageManager
{
    INSTANCE;

    /** Preference key: "true" when the property pages show only the basic settings. */
    public static final String PREF__PROPERTIES_BASIC_MODE = "PROPERTIES_BASIC_MODE"; //$NON-NLS-1$

    private volatile boolean basicMode;

    /** Reads the stored display mode. Touches no widgets (runs from earlyStartup). */
    public void initialize()
    {
        basicMode = Platform.getPreferencesService().getBoolean(ProjectUIPlugin.PLUGIN_ID,
                PREF__PROPERTIES_BASIC_MODE, false, null);
    }

    /** @return true when the pages show only the basic settings (default false) */
    public boolean isBasicMode()
    {
        return basicMode;
    }

    /** Sets the display mode and stores it in the plug-in's instance preferences. */
    public void setBasicMode(boolean basicMode)
    {
        this.basicMode = basicMode;
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(ProjectUIPlugin.PLUGIN_ID);
        node.putBoolean(PREF__PROPERTIES_BASIC_MODE, basicMode);
        try
        {
            node.flush();
        }
        catch (BackingStoreException e)
        {
            ProjectUIPlugin.log(e);
        }
    }

    /** @return the title a dynamic property page shows for the given base title */
    public String composeDynamicPageTitle(String baseTitle)
    {
        return baseTitle;
    }
}
