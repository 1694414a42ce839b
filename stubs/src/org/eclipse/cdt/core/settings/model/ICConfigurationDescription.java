/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription extends ICResourceDescription {
	String getName();

	String getId();

	ICProjectDescription getProjectDescription();
}
