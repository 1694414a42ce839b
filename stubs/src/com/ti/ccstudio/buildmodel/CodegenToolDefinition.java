/*
 * Stand-in for the IDE's build model (com.ti.ccstudio.buildmodel): what an installed code generation
 * tool is (family and toolchain, from its tool.properties) and so of which type.
 */
package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;

public class CodegenToolDefinition {
	private final ISAFamily family;
	private final ToolChain toolChain;

	CodegenToolDefinition(ISAFamily family, ToolChain toolChain) {
		this.family = family;
		this.toolChain = toolChain;
	}

	public CodegenToolType getType() {
		return CodegenToolType.of(toolChain);
	}

	public ISAFamily getFamily() {
		return family;
	}
}
