/*
 * Stand-in for the IDE's build model (com.ti.ccstudio.buildmodel): one installed code generation
 * tool, i.e. one sub-folder of the stand-in tools folder (stubs/tools/<tool>/) holding a
 * tool.properties file:
 *   family         ISA family name (MSP430, C2000, ARM)
 *   toolChain      TI or GNU
 *   version        version without the toolchain, e.g. 20.2.7.LTS (parsed as "<toolChain> v<version>")
 *   libDir         runtime support library folder, relative to the tool folder (default lib)
 */
package com.ti.ccstudio.buildmodel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

public class CodegenToolDescriptor {
	public static final String TOOL_PROPERTIES = "tool.properties";

	private final IPath location;
	private final Version version;
	private final CodegenToolDefinition definition;
	private final String libDir;

	private CodegenToolDescriptor(IPath location, Version version, CodegenToolDefinition definition,
			String libDir) {
		this.location = location;
		this.version = version;
		this.definition = definition;
		this.libDir = libDir;
	}

	/**
	 * Reads the tool installed in that folder; null when the folder has no readable tool.properties or
	 * it names an unknown family or toolchain or no version.
	 */
	public static CodegenToolDescriptor fromFolder(File folder) throws IOException {
		File file = new File(folder, TOOL_PROPERTIES);
		if (!file.isFile()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			p.load(in);
		}
		ISAFamily family = ISAFamily.getInstance(p.getProperty("family"));
		ToolChain toolChain = ToolChain.fromString(p.getProperty("toolChain"));
		String v = trim(p.getProperty("version"));
		if (family == null || toolChain == null || v == null) {
			return null;
		}
		Version version = Version.parse(toolChain.name() + " v" + v);
		if (version == null || version == Version.ZERO) {
			return null;
		}
		CodegenToolDefinition definition = new CodegenToolDefinition(family, toolChain);
		String libDir = trim(p.getProperty("libDir"));
		return new CodegenToolDescriptor(Path.fromOSString(folder.getAbsolutePath()), version, definition,
				libDir == null ? "lib" : libDir);
	}

	public CodegenToolDefinition getDefinition() {
		return definition;
	}

	public Version getVersion() {
		return version;
	}

	public ISAFamily getFamily() {
		return definition.getFamily();
	}

	/** The tool's install folder (absolute). */
	public IPath getLocation() {
		return location;
	}

	/** The tool's runtime support library folder. */
	public IPath getLibDirectory() {
		return location.append(libDir);
	}

	@Override
	public String toString() {
		return getFamily() + " " + version + " (" + location + ")";
	}

	private static String trim(String s) {
		return s == null || s.isBlank() ? null : s.trim();
	}
}
