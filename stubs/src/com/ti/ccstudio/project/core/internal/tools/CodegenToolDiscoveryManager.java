/*
 * Stand-in for the IDE's code generation tool discovery (com.ti.ccstudio.project.core.internal.tools):
 * the installed tools are the sub-folders of the stand-in tools folder holding a tool.properties
 * (see CodegenToolDescriptor). The folder is the bundle's tools/ entry.
 */
package com.ti.ccstudio.project.core.internal.tools;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

public final class CodegenToolDiscoveryManager {
	public static final CodegenToolDiscoveryManager INSTANCE = new CodegenToolDiscoveryManager();

	/** Toolchain in enum order, then the highest version first. */
	private static final Comparator<Version> ORDER = (a, b) -> a.toolChain != b.toolChain
			? Integer.compare(ordinal(a.toolChain), ordinal(b.toolChain))
			: b.compareTo(a);

	private List<CodegenToolDescriptor> tools;

	private CodegenToolDiscoveryManager() {
	}

	/** The installed tools (scanned on first use). */
	public synchronized List<CodegenToolDescriptor> getCodegenTools() {
		if (tools == null) {
			tools = scan();
		}
		return tools;
	}

	/** The tools folder (the bundle's tools/); Path.EMPTY when not found. */
	public IPath getToolsFolder() {
		File dir = toolsDirectory();
		return dir == null ? Path.EMPTY : Path.fromOSString(dir.getAbsolutePath());
	}

	private static File toolsDirectory() {
		Bundle bundle = FrameworkUtil.getBundle(CodegenToolDiscoveryManager.class);
		URL entry = bundle == null ? null : bundle.getEntry("tools/");
		if (entry == null) {
			return null;
		}
		try {
			// A directory-shaped bundle gives the folder itself; a jar'd one is extracted first.
			return new File(FileLocator.toFileURL(entry).getPath());
		} catch (IOException e) {
			ProjectCorePlugin.log("Cannot locate the code generation tools folder", e);
			return null;
		}
	}

	private static List<CodegenToolDescriptor> scan() {
		List<CodegenToolDescriptor> result = new ArrayList<>();
		File dir = toolsDirectory();
		File[] folders = dir == null ? null : dir.listFiles(File::isDirectory);
		if (folders == null) {
			return Collections.emptyList();
		}
		Arrays.sort(folders);
		for (File folder : folders) {
			try {
				CodegenToolDescriptor tool = CodegenToolDescriptor.fromFolder(folder);
				if (tool != null) {
					result.add(tool);
				}
			} catch (IOException | RuntimeException e) {
				ProjectCorePlugin.log("Cannot read the code generation tool in " + folder, e);
			}
		}
		return Collections.unmodifiableList(result);
	}

	/** The installed tool of that family and version, or null. */
	public CodegenToolDescriptor getCodegenTool(ISAFamily family, Version version) {
		if (family == null || version == null) {
			return null;
		}
		for (CodegenToolDescriptor tool : getCodegenTools()) {
			if (tool.getFamily() == family && version.equals(tool.getVersion())) {
				return tool;
			}
		}
		return null;
	}

	/** Installed versions of the family: by toolchain, the highest first; empty when none. */
	public List<Version> getCodegenToolVersions(ISAFamily family) {
		return versions(family, null, null);
	}

	/** The highest installed version of the toolchain that supports the device, or Version.ZERO. */
	public Version getHighestSupportedToolVersion(Device device, ToolChain toolChain) {
		if (device == null || toolChain == null) {
			return Version.ZERO;
		}
		List<Version> versions = versions(device.getISAFamily(), toolChain, device);
		return versions.isEmpty() ? Version.ZERO : versions.get(0);
	}

	/** The highest installed version of the family and toolchain (null: of its first toolchain in ORDER), or Version.ZERO. */
	public Version getHighestAvailableToolVersion(ISAFamily family, ToolChain toolChain) {
		List<Version> versions = versions(family, toolChain, null);
		return versions.isEmpty() ? Version.ZERO : versions.get(0);
	}

	/**
	 * The installed version to use for a requested one: the requested version itself when installed and
	 * supporting the device, else the lowest newer supporting version of its toolchain, else the highest
	 * older one; null when none (or nothing requested).
	 */
	public Version findSupportedCodegenToolVersion(Device device, Version requested) {
		if (device == null || requested == null || requested == Version.ZERO || requested.toolChain == null) {
			return null;
		}
		List<Version> candidates = versions(device.getISAFamily(), requested.toolChain, device);
		Version newer = null;
		Version older = null;
		for (Version v : candidates) { // highest first
			int c = v.compareTo(requested);
			if (c == 0 || v.equals(requested)) {
				return v;
			}
			if (c > 0) {
				newer = v;
			} else if (older == null) {
				older = v;
			}
		}
		return newer != null ? newer : older;
	}

	/** Installed versions of the family, filtered by toolchain and device support when given, in ORDER. */
	private List<Version> versions(ISAFamily family, ToolChain toolChain, Device device) {
		List<Version> result = new ArrayList<>();
		for (CodegenToolDescriptor tool : getCodegenTools()) {
			Version v = tool.getVersion();
			if (tool.getFamily() == family && (toolChain == null || v.toolChain == toolChain)
					&& (device == null || device.isSupportedBy(v)) && !result.contains(v)) {
				result.add(v);
			}
		}
		result.sort(ORDER);
		return result;
	}

	private static int ordinal(ToolChain toolChain) {
		return toolChain == null ? Integer.MAX_VALUE : toolChain.ordinal();
	}
}
