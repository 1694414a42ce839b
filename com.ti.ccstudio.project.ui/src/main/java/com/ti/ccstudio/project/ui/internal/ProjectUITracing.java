package com.ti.ccstudio.project.ui.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Debug-trace switches of the project UI bundle, read once from the debug options (see the
 * {@code .options} file at the bundle root; enable with {@code -debug}).
 */
public final class ProjectUITracing
{
    /** Trace the runs of the compiler that canonicalize build flags. */
    public static final boolean TRACE__CANONICALIZE_BUILD_FLAGS_CALLS =
            isEnabled("/debug/canonicalizeBuildFlagsCalls"); //$NON-NLS-1$

    private ProjectUITracing()
    {
    }

    /** True when the platform runs in debug mode with the master switch and the option on. */
    private static boolean isEnabled(String option)
    {
        return Platform.isRunning() && Platform.inDebugMode()
                && isOn(ProjectUIPlugin.PLUGIN_ID + "/debug") //$NON-NLS-1$
                && isOn(ProjectUIPlugin.PLUGIN_ID + option);
    }

    private static boolean isOn(String option)
    {
        return Boolean.parseBoolean(Platform.getDebugOption(option));
    }

    /** Prints one trace line: the pattern with {@code {0}}-style arguments filled in. */
    public static void trace(String pattern, Object[] args)
    {
        System.out.println("[" + ProjectUIPlugin.PLUGIN_ID + "] " + NLS.bind(pattern, args)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
