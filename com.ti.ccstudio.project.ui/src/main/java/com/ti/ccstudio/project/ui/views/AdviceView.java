package com.ti.ccstudio.project.ui.views;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.views.markers.FiltersContributionParameters;
import org.eclipse.ui.views.markers.MarkerSupportView;

/**
 * Lists the info-severity problem markers, the advice a build leaves. The IDE's marker support does
 * the work; the content generator in plugin.xml names the marker types, columns and the filter.
 */
public class AdviceView extends MarkerSupportView {

    private static final String CONTENT_GENERATOR_ID = "com.ti.ccstudio.project.ui.adviceGenerator"; //$NON-NLS-1$

    public AdviceView() {
        super(CONTENT_GENERATOR_ID);
    }

    /**
     * Values of the view's filter configuration: only the info severity (the marker support keeps
     * the selected severities as a bit mask, one bit per IMarker severity).
     */
    public static class InfoSeverity extends FiltersContributionParameters {
        @Override
        public Map<String, Integer> getParameterValues() {
            return Map.of(IMarker.SEVERITY, 1 << IMarker.SEVERITY_INFO);
        }
    }
}
