/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.core;

import com.ti.common.core.ICommonTypes;

public interface IToolChain {
	String getId();

	String getName();

	ICommonTypes.ToolChain getKind();

	ITool[] getTools();

	IConfiguration getParent();
}
