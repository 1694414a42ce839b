/*
 * Stand-in for the IDE's build model (com.ti.ccstudio.buildmodel): the kind of a code generation tool,
 * giving the file extensions (without the dot) of its linker command files and static libraries.
 */
package com.ti.ccstudio.buildmodel;

import com.ti.common.core.ICommonTypes.ToolChain;

public enum CodegenToolType {
	/** TI compilers: linker command files *.cmd, libraries *.lib. */
	TI("lib", "cmd"),
	/** GNU compilers: linker scripts *.ld / *.lds, libraries *.a. */
	GNU("a", "ld", "lds");

	private final String staticLibraryExtension;
	private final String[] linkerCommandFileExtensions;

	CodegenToolType(String staticLibraryExtension, String... linkerCommandFileExtensions) {
		this.staticLibraryExtension = staticLibraryExtension;
		this.linkerCommandFileExtensions = linkerCommandFileExtensions;
	}

	public String[] getDefaultLinkerCommandFileExtensions() {
		return linkerCommandFileExtensions.clone();
	}

	public String getDefaultStaticLibraryExtension() {
		return staticLibraryExtension;
	}

	/** The type of a toolchain's tools: GNU for GNU, TI otherwise. */
	public static CodegenToolType of(ToolChain toolChain) {
		return toolChain != null && toolChain.name().equals(GNU.name()) ? GNU : TI;
	}
}
