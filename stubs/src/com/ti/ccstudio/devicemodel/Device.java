/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): a device from
 * stubs/data/devices.properties, one canonical instance each (compared with ==). Tool-dependent
 * answers (linker command file folder, include folder, files to copy) are resolved against the
 * stand-in code generation tools folder through CodegenToolDiscoveryManager.
 */
package com.ti.ccstudio.devicemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;

public class Device extends ACPUProperties {

	/** The "automatic" runtime support library: the tool picks the library matching the build options. */
	public static final IPath LIB_C = Path.fromPortableString("libc.a");

	private final String id;
	private final String name;
	private final ISA isa;
	private final Set<SlaveProjectDirective> slaveDirectives;

	Device(String id, ISA isa, Map<String, String> properties, Set<SlaveProjectDirective> slaves) {
		super(properties);
		this.id = id;
		this.isa = isa;
		String n = getStringProperty("name");
		this.name = n != null ? n : id;
		this.slaveDirectives = Collections.unmodifiableSet(new LinkedHashSet<>(slaves));
	}

	/** The device with that id or name (case-insensitive), or null. */
	public static Device getInstance(String idOrName) {
		return DeviceModelLoader.INSTANCE.model().device(idOrName);
	}

	/** The devices of a family, in the order of the data file. */
	public static Set<Device> getInstances(ISAFamily family) {
		Set<Device> result = new LinkedHashSet<>();
		for (Device d : DeviceModelLoader.INSTANCE.model().devices()) {
			if (d.getISAFamily() == family) {
				result.add(d);
			}
		}
		return result;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ISA getISA() {
		return isa;
	}

	public ISAFamily getISAFamily() {
		return isa.getFamily();
	}

	/** Debug connections of the device; the first is the default. */
	public List<String> getConnections() {
		return getListProperty("connections");
	}

	// ---- toolchains and tool versions ----

	public List<ToolChain> getSupportedToolChains() {
		List<ToolChain> result = new ArrayList<>();
		for (String s : getListProperty("toolChains")) {
			ToolChain tc = ToolChain.fromString(s);
			if (tc != null && !result.contains(tc)) {
				result.add(tc);
			}
		}
		return result;
	}

	/** The explicit default toolchain, else the first supported one; null when there is none. */
	public ToolChain getDefaultToolChain() {
		ToolChain tc = ToolChain.fromString(getStringProperty("defaultToolChain"));
		if (tc != null) {
			return tc;
		}
		List<ToolChain> supported = getSupportedToolChains();
		return supported.isEmpty() ? null : supported.get(0);
	}

	public boolean hasSupportFor(ToolChain toolChain) {
		return toolChain != null && getSupportedToolChains().contains(toolChain);
	}

	/** Oldest tool version of that toolchain supporting the device, or null when unbounded. */
	public Version getMinCodegenToolVersion(ToolChain toolChain) {
		return toolVersion(toolChain, "min.");
	}

	/** First tool version of that toolchain no longer supporting the device, or null when unbounded. */
	public Version getEndCodegenToolVersion(ToolChain toolChain) {
		return toolVersion(toolChain, "end.");
	}

	/** Whether the version lies in [min, end) of its toolchain (the toolchain itself is not checked). */
	public boolean isSupportedBy(Version version) {
		if (version == null || version == Version.ZERO || version.toolChain == null) {
			return false;
		}
		Version min = getMinCodegenToolVersion(version.toolChain);
		Version end = getEndCodegenToolVersion(version.toolChain);
		return (min == null || version.compareTo(min) >= 0) && (end == null || version.compareTo(end) < 0);
	}

	private Version toolVersion(ToolChain toolChain, String prefix) {
		String s = toolChain == null ? null : getStringProperty(prefix + toolChain.name());
		return s == null ? null : Version.parse(toolChain.name() + " v" + s);
	}

	// ---- build defaults ----

	public Endianness getDefaultEndianness() {
		return Endianness.fromString(getStringProperty("endianness"));
	}

	public OutputFormat getDefaultOutputFormat() {
		return OutputFormat.fromString(getStringProperty("outputFormat"));
	}

	/** Default linker command file of the project's toolchain, relative to the linker command file folder; or null. */
	public IPath getDefaultLinkerCommandFile(ProjectAttributes attributes) {
		String s = getStringProperty("cmd." + toolChainName(attributes));
		return s == null ? null : Path.fromPortableString(s);
	}

	/**
	 * Default runtime support library of the project's toolchain: on TI, LIB_C when the tool picks the
	 * library automatically or the device names none; otherwise the device's library; null when none.
	 */
	public IPath getDefaultRuntimeSupportLibrary(ProjectAttributes attributes, boolean supportsAutoRts) {
		String s = getStringProperty("rts." + toolChainName(attributes));
		if (toolChainOf(attributes) == ToolChain.TI && (supportsAutoRts || s == null)) {
			return LIB_C;
		}
		return s == null ? null : Path.fromPortableString(s);
	}

	/** Folder of the device's linker command files in that tool (the project's tool when null); never null. */
	public IPath getLinkerCommandFileLocation(ProjectAttributes attributes, CodegenToolDescriptor tool) {
		if (tool == null) {
			tool = findTool(attributes);
		}
		return tool == null ? Path.EMPTY : tool.getLocation().append(folder("cmdDir", "cmd"));
	}

	/** Folder of the device's headers and source files in the project's tool, or null when no tool is installed. */
	public IPath getIncludeLocation(ProjectAttributes attributes) {
		CodegenToolDescriptor tool = findTool(attributes);
		return tool == null ? null : tool.getLocation().append(folder("includeDir", "include"));
	}

	/** Files copied into new projects of the project's toolchain (absolute when a tool is installed), or null. */
	public Set<FileToCopyDirective> getFilesToCopyDirective(ProjectAttributes attributes) {
		List<String> files = getListProperty("filesToCopy." + toolChainName(attributes));
		if (files.isEmpty()) {
			return null;
		}
		IPath base = getIncludeLocation(attributes);
		Set<FileToCopyDirective> result = new LinkedHashSet<>();
		for (String f : files) {
			IPath path = Path.fromPortableString(f);
			result.add(new FileToCopyDirective(base == null ? path : base.append(path)));
		}
		return result;
	}

	/** Slave projects offered for the other CPUs of the target, in a stable order; empty when none. */
	public Set<SlaveProjectDirective> getSlaveProjectsDirective(ProjectAttributes attributes) {
		return slaveDirectives;
	}

	/** The project's toolchain: the attributes' toolchain, else that of their tool version, else the device default. */
	private ToolChain toolChainOf(ProjectAttributes attributes) {
		if (attributes != null && attributes.toolChain != null) {
			return attributes.toolChain;
		}
		if (attributes != null && attributes.toolVersion != null && attributes.toolVersion.toolChain != null) {
			return attributes.toolVersion.toolChain;
		}
		return getDefaultToolChain();
	}

	private String toolChainName(ProjectAttributes attributes) {
		ToolChain tc = toolChainOf(attributes);
		return tc == null ? "" : tc.name();
	}

	private String folder(String key, String defaultValue) {
		String s = getStringProperty(key);
		return s == null ? defaultValue : s;
	}

	/** The installed tool for the project's tool version (or the highest supported one when it has none). */
	private CodegenToolDescriptor findTool(ProjectAttributes attributes) {
		CodegenToolDiscoveryManager tools = CodegenToolDiscoveryManager.INSTANCE;
		Version version = attributes == null ? null : attributes.toolVersion;
		if (version == null || version == Version.ZERO) {
			ToolChain tc = toolChainOf(attributes);
			version = tc == null ? null : tools.getHighestSupportedToolVersion(this, tc);
		} else {
			version = tools.findSupportedCodegenToolVersion(this, version);
		}
		return tools.getCodegenTool(getISAFamily(), version);
	}

	@Override
	public String toString() {
		return name;
	}
}
