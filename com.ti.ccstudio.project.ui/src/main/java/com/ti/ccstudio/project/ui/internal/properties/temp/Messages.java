package com.ti.ccstudio.project.ui.internal.properties.temp;

import org.eclipse.osgi.util.NLS;

/** Strings of the property-page code in this package's parent; keys in messages.properties here. */
public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.ti.ccstudio.project.ui.internal.properties.temp.messages"; //$NON-NLS-1$

    /** Title of the dialog that reports a build option that could not be read or written. */
    public static String BuildOptionErrorDialg_title;

    static
    {
        initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
