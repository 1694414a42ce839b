/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

import com.ti.common.project.core.internal.StubsPlugin;

/** The tool and option definitions of stubs/data/tools.properties. */
public final class BuildDefinitions {
	private static Properties definitions;

	private BuildDefinitions() {
	}

	public static synchronized String get(String key) {
		if (definitions == null) {
			definitions = new Properties();
			URL url = Platform.getBundle(StubsPlugin.PLUGIN_ID).getEntry("data/tools.properties");
			try (InputStream in = url.openStream()) {
				definitions.load(in);
			} catch (IOException x) {
				throw new IllegalStateException(x);
			}
		}
		return definitions.getProperty(key);
	}

	public static String get(String key, String defaultValue) {
		String value = get(key);
		return value != null ? value : defaultValue;
	}

	public static String[] list(String key) {
		String value = get(key);
		return value == null || value.isBlank() ? new String[0] : value.trim().split("\\s*,\\s*");
	}
}
