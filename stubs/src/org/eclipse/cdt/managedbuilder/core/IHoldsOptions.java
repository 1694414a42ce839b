/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions {
	String getId();

	String getName();

	IOption[] getOptions();

	IOption getOptionById(String id);

	IOption getOptionBySuperClassId(String id);

	IOption setOption(IHoldsOptions parent, IOption option, boolean value) throws BuildException;

	IOption setOption(IHoldsOptions parent, IOption option, String value) throws BuildException;

	IOption setOption(IHoldsOptions parent, IOption option, String[] value) throws BuildException;
}
