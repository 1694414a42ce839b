package com.ti.ccstudio.project.ui.internal;

import com.ti.ccstudio.project.ui.internal.wizards.importexport.GeneralProjectImportWizardValidator;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the project UI bundle. It registers the {@link ProjectStateListener} with the
 * project state monitor for the lifetime of the bundle.
 */
public class ProjectUIPlugin extends AbstractUIPlugin
{
    /** Bundle symbolic name; also the qualifier of the plug-in's preferences. */
    public static final String PLUGIN_ID = "com.ti.ccstudio.project.ui"; //$NON-NLS-1$

    private static ProjectUIPlugin plugin;

    private ProjectStateListener projectStateListener;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        plugin = this;
        projectStateListener = new ProjectStateListener();
        ProjectStateMonitor.INSTANCE.addListener(projectStateListener);
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        try
        {
            // Listeners registered by this bundle must not outlive it.
            GeneralProjectImportWizardValidator.INSTANCE.dispose();
            if (projectStateListener != null)
            {
                ProjectStateMonitor.INSTANCE.removeListener(projectStateListener);
                projectStateListener = null;
            }
        }
        finally
        {
            plugin = null;
            super.stop(context);
        }
    }

    /** @return the shared instance, null while the bundle is not active */
    public static ProjectUIPlugin getDefault()
    {
        return plugin;
    }

    /** @return the instance-scope preference node of this plug-in */
    public IEclipsePreferences getPreferences()
    {
        return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    }

    /** Logs the throwable as an error in this plug-in's log. */
    public static void log(Throwable t)
    {
        if (t == null)
        {
            return;
        }
        String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        log(new Status(IStatus.ERROR, PLUGIN_ID, message, t));
    }

    /** Logs the status in this plug-in's log (on standard error when the bundle is not active). */
    public static void log(IStatus status)
    {
        ProjectUIPlugin p = plugin;
        if (p != null)
        {
            p.getLog().log(status);
        }
        else
        {
            System.err.println(status);
            if (status.getException() != null)
            {
                status.getException().printStackTrace();
            }
        }
    }

    /** @return the image descriptor of a file of this bundle, e.g. {@code icons/obj16/project.gif} */
    public static ImageDescriptor getImageDescriptor(String pluginRelativePath)
    {
        return imageDescriptorFromPlugin(PLUGIN_ID, pluginRelativePath);
    }
}
