/* Stand-in for the IDE's resource explorer (com.ti.ccstudio.resource.explorer): what it asks of a project delegate. */
package com.ti.ccstudio.resource.explorer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/** The resource explorer's calls into the IDE's project support. */
public interface IProjectDelegate {

	/** Told when imported or built projects, or their configurations, change. */
	interface IProjectListener {
		void onProjectChanged();
	}

	IProject importProject(IPath projectLocation, IPath openFile, boolean queryLocation);

	IProject createProject(String projectName, String deviceName, IPath sourceDir, IPath openFile, boolean queryLocation);

	IProject createProjectFromSpec(IPath projectSpecFile, String projectName, String deviceName, boolean queryLocation);

	void buildProject(String projectName);

	String[] getIntalledISAFamily();

	String[] getDeviceVariants(String isa);

	String[] getImportedProjects();

	String[] getBuiltProjects();

	String[] getAvailableConnections(String projectName);

	String getConnection(String projectName);

	void setConnection(String projectName, String connection);

	void addProjectListener(IProjectListener listener);

	void removeProjectListener(IProjectListener listener);
}
