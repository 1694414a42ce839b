/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;

/** Resolves macro names; this stand-in knows none unless a subclass does, and reports the name unresolved. */
public class SupplierBasedCdtVariableSubstitutor {
	public SupplierBasedCdtVariableSubstitutor(IVariableContextInfo contextInfo, String inexistentMacroValue,
			String listDelimiter) {
	}

	public String resolveToString(String macroName) throws CdtVariableException {
		throw new CdtVariableException("Unknown macro: " + macroName);
	}

	public String[] resolveToStringList(String macroName) throws CdtVariableException {
		return new String[] { resolveToString(macroName) };
	}
}
