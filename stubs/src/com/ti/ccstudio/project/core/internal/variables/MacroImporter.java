/* Stand-in for the IDE's project core (com.ti.ccstudio.project.core): reads build macros (build variables) from a file. */
package com.ti.ccstudio.project.core.internal.variables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import com.ti.ccstudio.project.core.internal.variables.MacroExporter.Scope;

/** Reads NAME=value lines into a scope; a name it has already keeps its value unless overwriting. */
public class MacroImporter {
	private final File file;
	private final Scope scope;
	private final boolean overwriteExisting;

	public MacroImporter(File file, Scope scope, boolean overwriteExisting) {
		this.file = file;
		this.scope = scope;
		this.overwriteExisting = overwriteExisting;
	}

	public void run(IProgressMonitor monitor) throws IOException, CoreException {
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		SubMonitor progress = SubMonitor.convert(monitor, lines.size() + 1);
		Map<String, String> macros = scope.getMacros();
		for (String line : lines) {
			int equals = line.indexOf('=');
			String name = equals > 0 ? line.substring(0, equals).trim() : "";
			if (!name.isEmpty() && !name.startsWith("#") && !name.startsWith(";")
					&& (overwriteExisting || !macros.containsKey(name))) {
				macros.put(name, line.substring(equals + 1).trim());
			}
			progress.worked(1);
		}
		scope.save();
		progress.done();
	}
}
