package com.ti.ccstudio.project.ui.internal.properties;

import com.ti.ccstudio.project.ui.internal.ProjectUIMessages;
import com.ti.ccstudio.project.ui.internal.ProjectUIPlugin;
import com.ti.common.project.ui.internal.properties.ConfigurationPropertiesPage;

import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Manages the project property pages this plug-in contributes at run time, and the basic/advanced
 * display mode they share (kept in the plug-in preferences).
 * <p>
 * The Properties dialog of a CCS project lists the General page (plugin.xml names
 * {@link PageFactory} for it); the factory creates the page through {@link GeneralSettingsPage.Node}
 * and joins the device, compiler and advanced settings to it ({@link GeneralSettingsContribution}).
 */
public enum DynamicPropertiesPageManager
{
    INSTANCE;

    /** Preference key: "true" when the property pages show only the basic settings. */
    public static final String PREF__PROPERTIES_BASIC_MODE = "PROPERTIES_BASIC_MODE"; //$NON-NLS-1$

    /** Id of the General page in the Properties dialog (also the id of its node). */
    public static final String GENERAL_PAGE_ID = "com.ti.ccstudio.project.ui.properties.general"; //$NON-NLS-1$

    private volatile boolean basicMode;

    /**
     * Creates the General page for the Properties dialog, which then gives the page its project
     * (setElement) before the page's controls are created.
     */
    public static class PageFactory implements IExecutableExtensionFactory
    {
        @Override
        public Object create()
        {
            return INSTANCE.createGeneralPage();
        }
    }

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

    /**
     * @return the title a dynamic property page shows for the given base title: with the advanced
     *         settings shown, the base title followed by "(Advanced settings)"
     */
    public String composeDynamicPageTitle(String baseTitle)
    {
        if (basicMode)
            return baseTitle;
        return NLS.bind("{0} ({1})", baseTitle, //$NON-NLS-1$
                ProjectUIMessages.configurationPropertiesPageContribution_advanced);
    }

    /**
     * The switch between basic and advanced settings: a link named after what it does next. A
     * click changes the mode and then runs the page's action.
     */
    public Link createModeSwitch(Composite parent, final Runnable afterSwitch)
    {
        final Link link = new Link(parent, SWT.NONE);
        link.setText(modeSwitchText());
        link.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setBasicMode(!basicMode);
                link.setText(modeSwitchText());
                afterSwitch.run();
            }
        });
        return link;
    }

    private String modeSwitchText()
    {
        return "<a>" + (basicMode ? ProjectUIMessages.dynamicPropertiesPageManager_showAdvancedSettings //$NON-NLS-1$
                : ProjectUIMessages.dynamicPropertiesPageManager_hideAdvancedSettings) + "</a>"; //$NON-NLS-1$
    }

    private ConfigurationPropertiesPage createGeneralPage()
    {
        // The dialog sets the page's element (its project) right after creating it.
        GeneralSettingsPage.Node node = new GeneralSettingsPage.Node(null);
        ConfigurationPropertiesPage page = (ConfigurationPropertiesPage) node.getPage();
        page.getPageViewer().setBasicMode(basicMode);
        page.addContribution(new GeneralSettingsContribution());
        return page;
    }
}
