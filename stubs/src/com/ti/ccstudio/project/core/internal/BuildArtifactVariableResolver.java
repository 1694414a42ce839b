/*
 * Stand-in for the IDE's project core (com.ti.ccstudio.project.core): the path variable
 * EXTERNAL_BUILD_ARTIFACT of each project resolves to the project's build artifact, so the link that
 * ProjectStateListener makes to an artifact outside the project opens that artifact.
 */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.variableresolvers.PathVariableResolver;
import org.eclipse.core.runtime.IPath;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

/** Registered for the variable at org.eclipse.core.resources.variableResolvers. */
public class BuildArtifactVariableResolver extends PathVariableResolver {
	@Override
	public String getValue(String variable, IResource resource) {
		IPath artifact = CTIProjectCoreUtils.getBuildArtifactLocation(resource.getProject());
		return artifact == null ? null : URIUtil.toURI(artifact).toASCIIString();
	}
}
