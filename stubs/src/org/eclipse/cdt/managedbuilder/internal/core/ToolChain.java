/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

import com.ti.common.core.ICommonTypes;

public class ToolChain implements IToolChain {
	private final Configuration configuration;
	private final ICommonTypes.ToolChain kind;
	private ITool[] tools;

	ToolChain(Configuration configuration, ICommonTypes.ToolChain kind) {
		this.configuration = configuration;
		this.kind = kind;
	}

	@Override
	public String getId() {
		// Built from the kind and the configuration id, unlike CDT, where a tool chain's id comes
		// from its definition.
		return "toolchain." + kind.name() + "." + configuration.getId();
	}

	@Override
	public String getName() {
		return BuildDefinitions.get("toolchain." + kind.name() + ".name", kind.name());
	}

	@Override
	public ICommonTypes.ToolChain getKind() {
		return kind;
	}

	@Override
	public synchronized ITool[] getTools() {
		if (tools == null) {
			List<ITool> list = new ArrayList<>();
			for (String key : BuildDefinitions.list("toolchain." + kind.name() + ".tools")) {
				list.add(new Tool(this, key));
			}
			tools = list.toArray(new ITool[0]);
		}
		return tools;
	}

	@Override
	public IConfiguration getParent() {
		return configuration;
	}

	Configuration getConfiguration() {
		return configuration;
	}
}
