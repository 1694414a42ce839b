package com.ti.ccstudio.project.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Constants used to reference Project UI preference values.
 */
public abstract class ProjectUIPreferences
{
    /**
     * Constant holding the key to the preference that controls whether or not the
     * 'Problems' view should be shown automatically.
     */
    public static String PREF__AUTO_SHOW_PROBLEMS_VIEW = "AUTO_SHOW_PROBLEMS_VIEW";

    // Cache the preferences store.
    private static IEclipsePreferences store = null;




    /**
     * Gets the value of the preference that controls whether or not the 'Problems'
     * view should be shown automatically.
     *
     * @return  True if the 'Problems' view should be shown or false if not.
     *          Defaults to true if the preference is not set.
     */
    public static boolean getAutoShowProblemsView()
    {
        // This reads through the preferences service in its default scope order, not through the
        // cached store that set writes to.
        String pref = get(PREF__AUTO_SHOW_PROBLEMS_VIEW);

        // An unset preference means true, so a never-touched setting still shows the view.
        if (pref == null)
        {
            return true;
        }

        // parseBoolean treats anything but "true", ignoring case, as false. For example, "yes"
        // gives false.
        return Boolean.parseBoolean(pref);
    }

    /**
     * Sets the value of the preference that controls whether or not the
     * 'Problems' view should be shown automatically.
     *
     * @param   value   True to show the 'Problems' view or false to not.
     *                  A null value removes the user preference and
     *                  causes the value to fall back to the default value.
     */
    public static void setAutoShowProblemsView(Boolean value)
    {
        set(PREF__AUTO_SHOW_PROBLEMS_VIEW, value != null ? Boolean.toString(value) : null);
    }




    /**
     * Gets the raw string representation of the specified preference's value.
     *
     * @param name  Name of the preference to be read. Must not be null.
     *
     * @return  String representation of the specified preference's value.
     *          Returns null if a preference with that name is not found.
     */
    public static String get(String name)
    {
        IPreferencesService preferencesService = Platform.getPreferencesService();

        // The qualifier must name the same node the store writes to, or values from set will never
        // be seen here.
        return preferencesService.getString(
            "com.ti.ccstudio.project.ui",
            name, null, null);
    }

    /**
     * Sets the raw string representation of the specified preference's value.
     *
     * @param name  Name of the preference to be set. Must not be null.
     * @param value String representation of the preference value to set.
     *              A null value removes the preference.
     */
    public static void set(String name, String value)
    {
        if (value == null)
        {
            // Removing the key lets get fall back to lower scopes, or to null, which means true
            // for auto-show.
            getStore().remove(name);
        }
        else
        {
            getStore().put(name, value);
        }
    }




    /**
     * Synchronized so concurrent first callers fetch the node only once. No flush happens here
     * after put or remove.
     */
    private static synchronized IEclipsePreferences getStore()
    {
        if (store == null)
        {
            store = ProjectUIPlugin.getDefault().getPreferences();
        }

        return store;
    }
}
