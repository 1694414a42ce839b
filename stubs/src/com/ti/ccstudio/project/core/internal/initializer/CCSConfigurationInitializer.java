/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): the compiler settings a new configuration starts with. */
package com.ti.ccstudio.project.core.internal.initializer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class CCSConfigurationInitializer {
	/**
	 * The include paths and defined symbols that a configuration of the compiler's device starts
	 * with: the tools' and the device family's include folders and the project root; the device's
	 * symbol.
	 */
	public static Map<IOption, Set<String>> getDefaultBuildSettings(ITool compiler) {
		Map<IOption, Set<String>> settings = new HashMap<>();
		Device device = ProjectCoreUtils.getDevice(CTIProjectCoreUtils.getConfiguration(compiler));
		IOption includes = ProjectCoreUtils.getIncludePathOption(compiler);
		if (includes != null) {
			Set<String> paths = new LinkedHashSet<>();
			paths.add(CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT", false));
			paths.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include", false));
			if (device != null) {
				paths.add(CTIProjectCoreUtils.createMacroRef("CCS_BASE_ROOT",
						device.getISAFamily().toCommonType().name().toLowerCase(Locale.ENGLISH) + "/include", false));
			}
			settings.put(includes, paths);
		}
		IOption symbols = ProjectCoreUtils.getDefinedSymbolsOption(compiler);
		if (symbols != null && device != null) {
			Set<String> defines = new LinkedHashSet<>();
			defines.add("__" + device.getName().toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]", "_") + "__");
			settings.put(symbols, defines);
		}
		return settings;
	}
}
