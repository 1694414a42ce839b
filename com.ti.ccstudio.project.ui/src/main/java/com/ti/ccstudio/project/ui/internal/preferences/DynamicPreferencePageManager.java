package com.ti.ccstudio.project.ui.internal.preferences;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.ui.PlatformUI;

/**
 * Adds this plug-in's preference pages to the workbench preference dialog at run time, instead of
 * through plugin.xml. Only preference nodes are created here; the pages (and their widgets) are
 * created when the user opens them, so {@link #initialize()} is safe on a background thread.
 */
public enum DynamicPreferencePageManager
{
    INSTANCE;

    /** Id of the top-level "Build" preference node. */
    public static final String BUILD_PAGE_ID = "com.ti.ccstudio.project.ui.preferences.build"; //$NON-NLS-1$

    /**
     * Adds the top-level "Build" node to the workbench preference manager. Does nothing when the
     * workbench is not running or the node is already there.
     */
    public synchronized void initialize()
    {
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
        PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
        if (manager != null && manager.find(BUILD_PAGE_ID) == null)
        {
            manager.addToRoot(createBuildNode());
        }
    }

    private static IPreferenceNode createBuildNode()
    {
        // The page is created by this bundle on first display: PreferenceNode's own reflective
        // creation would use JFace's class loader, which cannot see this bundle's classes.
        return new PreferenceNode(BUILD_PAGE_ID, ProjectUIMessages.buildSettingsPage_title, null,
                BuildPreferencePage.class.getName())
        {
            @Override
            public void createPage()
            {
                BuildPreferencePage page = new BuildPreferencePage();
                page.init(PlatformUI.getWorkbench());
                page.setTitle(getLabelText());
                setPage(page);
            }
        };
    }
}
