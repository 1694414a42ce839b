/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;
	int LIBRARIES = 6;

	String getId();

	String getName();

	/** The explicit value, or the default when none is set: Boolean, String or List of String. */
	Object getValue();

	Object getDefaultValue();

	int getValueType() throws BuildException;

	int getBasicValueType() throws BuildException;

	String getCommand();

	String getCommandFalse();

	String[] getApplicableValues();

	String getEnumName(String id) throws BuildException;

	String getEnumCommand(String id);

	IOption getSuperClass();

	String getFieldEditorId();

	String getFieldEditorExtraArgument();

	IHoldsOptions getParent();
}
