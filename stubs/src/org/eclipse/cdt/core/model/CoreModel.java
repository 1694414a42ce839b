/* Stand-in for Eclipse CDT (not served by any registry here): a small project model kept in <project>/.cproject. */
package org.eclipse.cdt.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.CProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;

/** Reads and writes project descriptions kept in the project's .cproject file (Properties format). */
public class CoreModel {
	public static final String DESCRIPTION_FILE = ".cproject";
	private static final CoreModel INSTANCE = new CoreModel();

	private final Map<IProject, Object[]> cache = new HashMap<>();

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	private static File fileOf(IProject project) {
		IFile file = project.getFile(DESCRIPTION_FILE);
		return file.getLocation() == null ? null : file.getLocation().toFile();
	}

	/** The project's description; null when the project is closed or has none. */
	public synchronized ICProjectDescription getProjectDescription(IProject project, boolean write) {
		if (project == null || !project.isOpen()) {
			return null;
		}
		File file = fileOf(project);
		if (file == null || !file.isFile()) {
			cache.remove(project);
			return null;
		}
		// The write argument is ignored, and every caller gets the same cached object, so edits
		// show before setProjectDescription is called. CDT instead hands out a separate writable
		// copy when write is true and a read-only one otherwise.
		Object[] cached = cache.get(project);
		if (cached != null && cached[1].equals(file.lastModified() + ":" + file.length())) {
			return (ICProjectDescription) cached[0];
		}
		ICProjectDescription description = load(project, file);
		if (description != null) {
			cache.put(project, new Object[] { description, file.lastModified() + ":" + file.length() });
		}
		return description;
	}

	/** The description as stored in the file, not the cached one that callers may have changed. */
	private static ICProjectDescription load(IProject project, File file) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException x) {
			StubsPlugin.getDefault().getLog().log(Status.error(x.getMessage(), x));
			return null;
		}
		return new CProjectDescription(project, props);
	}

	/** A new, empty description for the project; it is saved by setProjectDescription. */
	public ICProjectDescription createProjectDescription(IProject project) {
		return new CProjectDescription(project, new Properties());
	}

	/**
	 * Saves the description into the project's .cproject, gives the project Eclipse build
	 * configurations of the same names and tells the project state listeners when the active
	 * configuration changed.
	 */
	public void setProjectDescription(IProject project, ICProjectDescription description) throws CoreException {
		File stored = project.isOpen() ? fileOf(project) : null;
		ICProjectDescription previous = stored != null && stored.isFile() ? load(project, stored) : null;
		String previousActive = previous != null && previous.getActiveConfiguration() != null
				? previous.getActiveConfiguration().getName() : null;
		ICConfigurationDescription previousActiveConfiguration = previous != null && previousActive != null
				? previous.getConfigurationByName(previousActive) : null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			((CProjectDescription) description).store(out);
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID, x.getMessage(), x));
		}
		IFile file = project.getFile(DESCRIPTION_FILE);
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(out.toByteArray()), true, null);
		}
		File location = fileOf(project);
		synchronized (this) {
			cache.put(project, new Object[] { description, location.lastModified() + ":" + location.length() });
		}

		List<String> names = ((CProjectDescription) description).getConfigurationNames();
		ICConfigurationDescription active = description.getActiveConfiguration();
		IProjectDescription eclipseDescription = project.getDescription();
		String[] configNames = names.toArray(new String[0]);
		if (!names.isEmpty() && !Arrays.equals(configNames, buildConfigNames(project))) {
			eclipseDescription.setBuildConfigs(configNames);
			eclipseDescription.setActiveBuildConfig(active.getName());
			project.setDescription(eclipseDescription, null);
		} else if (active != null && !active.getName().equals(project.getActiveBuildConfig().getName())) {
			eclipseDescription.setActiveBuildConfig(active.getName());
			project.setDescription(eclipseDescription, null);
		}
		if (previousActiveConfiguration != null && active != null && !active.getName().equals(previousActive)) {
			ProjectStateMonitor.INSTANCE.fireActiveConfigurationChanged(description, active, previousActiveConfiguration);
		}
	}

	private static String[] buildConfigNames(IProject project) throws CoreException {
		return Arrays.stream(project.getBuildConfigs()).map(c -> c.getName()).toArray(String[]::new);
	}
}
