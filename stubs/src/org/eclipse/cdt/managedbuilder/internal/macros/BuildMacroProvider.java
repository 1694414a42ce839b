/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.internal.core.PropertiesMap;
import org.eclipse.core.runtime.Platform;

import com.ti.common.project.core.internal.StubsPlugin;

/** Holds the workspace-level build variables, kept in the stand-in bundle's state folder. */
public class BuildMacroProvider implements IMacroContextInfoProvider {
	private static final BuildMacroProvider INSTANCE = new BuildMacroProvider();
	private Properties workspaceVariables;

	public static BuildMacroProvider getDefault() {
		return INSTANCE;
	}

	private static File file() {
		return Platform.getStateLocation(StubsPlugin.getDefault().getBundle()).append("workspace-variables.properties").toFile();
	}

	/** The workspace build variables (live map); saveWorkspaceVariables persists changes. */
	public synchronized Map<String, String> getWorkspaceVariables() {
		if (workspaceVariables == null) {
			workspaceVariables = new Properties();
			if (file().isFile()) {
				try (InputStream in = new FileInputStream(file())) {
					workspaceVariables.load(in);
				} catch (IOException x) {
					StubsPlugin.getDefault().getLog().error(x.getMessage(), x);
				}
			}
		}
		return new PropertiesMap(workspaceVariables, "");
	}

	public synchronized void saveWorkspaceVariables() throws IOException {
		getWorkspaceVariables();
		try (OutputStream out = new FileOutputStream(file())) {
			workspaceVariables.store(out, "Workspace build variables");
		}
	}
}
