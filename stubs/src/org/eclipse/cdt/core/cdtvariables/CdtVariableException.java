/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.core.cdtvariables;

public class CdtVariableException extends Exception {
	private static final long serialVersionUID = 1L;

	public CdtVariableException(String message) {
		super(message);
	}
}
