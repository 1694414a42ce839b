/*
 * Stand-in for the IDE's project attributes provider interface
 * (com.ti.common.project.core.internal.initializer.IProjectAttributesProvider).
 */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.project.core.initializer.ProjectAttributes;

public interface IProjectAttributesProvider {

	/** The current attributes; null when not known yet. */
	ProjectAttributes getProjectAttributes();
}
