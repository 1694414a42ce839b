/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionCategory {
}
