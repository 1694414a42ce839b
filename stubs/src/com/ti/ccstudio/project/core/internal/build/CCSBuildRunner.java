/*
 * Stand-in for the IDE's project core (com.ti.ccstudio.project.core): the build of one configuration.
 * Instead of running compilers it scans the sources for "#error", "#warning" and "#pragma advice"
 * lines (problem markers) and, without errors, writes the build artifact: a list of the compiled sources.
 */
package com.ti.ccstudio.project.core.internal.build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import com.ti.common.project.core.internal.StubsPlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

public class CCSBuildRunner {
	/** The project whose last build was cancelled; null when the last build was not. */
	public static volatile IProject wasLastBuildCancelled;

	/** Problem marker subtype of the stand-in build (declared in plugin.xml). */
	public static final String MARKER_TYPE = "host.stubs.buildProblem";
	/** Extensions of the files the build scans; all but headers are compiled. */
	static final Set<String> SOURCE_EXTENSIONS = Set.of("c", "cpp", "h", "asm");
	/** Milliseconds a "#pragma slow" line makes the build wait: a slow build, which the user can cancel. */
	private static final int SLOW_MILLIS = 200;

	private final IProject project;
	private final ICProjectDescription description;
	private final IConfiguration configuration;

	public CCSBuildRunner(IProject project, ICProjectDescription description, IConfiguration configuration) {
		this.project = project;
		this.description = description;
		this.configuration = configuration;
	}

	static boolean isSource(IResource resource) {
		String extension = resource.getFileExtension();
		return resource.getType() == IResource.FILE && extension != null
				&& SOURCE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH));
	}

	/** A source file that the build compiles: not a header. */
	public static boolean isCompiledSource(IResource resource) {
		return isSource(resource) && !"h".equalsIgnoreCase(resource.getFileExtension());
	}

	/** Whether the delta holds a change of a source file or of the project description. */
	static boolean hasBuildRelevantChanges(IResourceDelta delta) throws CoreException {
		boolean[] relevant = { false };
		delta.accept(d -> {
			IResource r = d.getResource();
			boolean contentOrExistence = d.getKind() != IResourceDelta.CHANGED || (d.getFlags() & ~IResourceDelta.MARKERS) != 0;
			if (contentOrExistence && (isSource(r) || r.getType() == IResource.FILE
					&& r.getParent() == r.getProject() && CoreModel.DESCRIPTION_FILE.equals(r.getName()))) {
				relevant[0] = true;
			}
			return !relevant[0];
		});
		return relevant[0];
	}

	/** Builds (FULL, INCREMENTAL, AUTO) or cleans (CLEAN) the configuration; cancellable between files. */
	public void run(int kind, IProgressMonitor monitor) throws CoreException {
		wasLastBuildCancelled = null;
		ProjectStateMonitor.INSTANCE.fireBuildPre(description, kind);
		try {
			project.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_INFINITE);
			IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(configuration);
			if (kind == IncrementalProjectBuilder.CLEAN_BUILD) {
				artifact.toFile().delete();
			} else {
				build(artifact, monitor);
			}
			refresh(artifact);
		} finally {
			ProjectStateMonitor.INSTANCE.fireBuildPost(description, kind);
		}
	}

	private void build(IPath artifact, IProgressMonitor monitor) throws CoreException {
		// the build folder (where CDT's managed build writes its makefiles first) exists after every build
		createDirectories(CTIProjectCoreUtils.getBuildDirectory(configuration));
		List<IFile> sources = new ArrayList<>();
		collectSources(project, sources);
		SubMonitor progress = SubMonitor.convert(monitor, "Building " + project.getName() + " / " + configuration.getName(),
				sources.size() + 1);
		boolean errors = false;
		List<String> compiled = new ArrayList<>();
		for (IFile source : sources) {
			checkCancelled(monitor);
			progress.subTask(source.getProjectRelativePath().toString());
			errors |= scan(source, monitor);
			if (isCompiledSource(source)) {
				compiled.add(source.getProjectRelativePath().toString());
			}
			progress.worked(1);
		}
		checkCancelled(monitor);
		if (errors) {
			artifact.toFile().delete();
			return;
		}
		createDirectories(artifact.removeLastSegments(1));
		try {
			Files.write(artifact.toFile().toPath(), compiled, StandardCharsets.UTF_8);
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID,
					"Cannot write the build artifact " + artifact.toOSString(), x));
		}
		progress.worked(1);
	}

	private static void createDirectories(IPath folder) throws CoreException {
		try {
			Files.createDirectories(folder.toFile().toPath());
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID, "Cannot create " + folder.toOSString(), x));
		}
	}

	private void checkCancelled(IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) {
			wasLastBuildCancelled = project;
			throw new OperationCanceledException();
		}
	}

	/** The sources to build: not hidden, not in a configuration folder, not excluded from the configuration's build. */
	private void collectSources(IContainer container, List<IFile> sources) throws CoreException {
		for (IResource member : container.members()) {
			if (member.getName().startsWith(".") || CTIProjectCoreUtils.isExcludedFromBuild(member, configuration)
					|| container == project && description.getConfigurationByName(member.getName()) != null) {
				continue;
			}
			if (member instanceof IContainer) {
				collectSources((IContainer) member, sources);
			} else if (isSource(member) && member.getLocation() != null && member.getLocation().toFile().isFile()) {
				sources.add((IFile) member);
			}
		}
	}

	/** Marks the file's "#error", "#warning" and "#pragma advice" lines; true when it has an error. */
	private boolean scan(IFile source, IProgressMonitor monitor) throws CoreException {
		boolean error = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(source.getContents(true), source.getCharset()))) {
			int lineNumber = 0;
			for (String line; (line = reader.readLine()) != null;) {
				lineNumber++;
				String text = line.trim();
				if (directive(text, "#error") != null) {
					mark(source, lineNumber, IMarker.SEVERITY_ERROR, directive(text, "#error"));
					error = true;
				} else if (directive(text, "#warning") != null) {
					mark(source, lineNumber, IMarker.SEVERITY_WARNING, directive(text, "#warning"));
				} else if (directive(text, "#pragma") != null) {
					String pragma = directive(text, "#pragma");
					if (directive(pragma, "advice") != null) {
						mark(source, lineNumber, IMarker.SEVERITY_INFO, directive(pragma, "advice"));
					} else if (pragma.equals("slow")) {
						sleep(monitor);
					}
				}
			}
		} catch (IOException x) {
			throw new CoreException(new Status(IStatus.ERROR, StubsPlugin.PLUGIN_ID,
					"Cannot read " + source.getFullPath(), x));
		}
		return error;
	}

	/** The text after the keyword when the line is that directive ("#error" or "#error text"), else null. */
	private static String directive(String line, String keyword) {
		if (!line.startsWith(keyword)) {
			return null;
		}
		String rest = line.substring(keyword.length());
		return rest.isEmpty() || Character.isWhitespace(rest.charAt(0)) ? rest.trim() : null;
	}

	private void mark(IFile file, int line, int severity, String message) throws CoreException {
		IMarker marker = file.createMarker(MARKER_TYPE);
		marker.setAttribute(IMarker.SEVERITY, severity);
		marker.setAttribute(IMarker.MESSAGE, message.isEmpty() ? file.getName() : message);
		marker.setAttribute(IMarker.LINE_NUMBER, line);
		marker.setAttribute(IMarker.LOCATION, "line " + line);
	}

	private void sleep(IProgressMonitor monitor) {
		for (int waited = 0; waited < SLOW_MILLIS; waited += 20) {
			checkCancelled(monitor);
			try {
				Thread.sleep(20);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Refreshes the configuration folder and, when it lies in the project, the artifact's folder. */
	private void refresh(IPath artifact) throws CoreException {
		IFolder folder = project.getFolder(configuration.getName());
		folder.refreshLocal(IResource.DEPTH_INFINITE, null);
		if (folder.exists() && !folder.isDerived()) {
			folder.setDerived(true, null);
		}
		IPath projectLocation = project.getLocation();
		if (projectLocation != null && projectLocation.isPrefixOf(artifact)) {
			IPath relative = artifact.removeLastSegments(1).makeRelativeTo(projectLocation);
			IResource parent = relative.isEmpty() ? project : project.getFolder(relative);
			parent.refreshLocal(IResource.DEPTH_ONE, null);
		}
	}
}
