/*
 * Stand-in for the IDE's project service callback
 * (com.ti.common.project.core.services.CommonServiceCallback): collects the statuses a project
 * service (create, import, build) reports that are at or above a minimum severity.
 */
package com.ti.common.project.core.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import com.ti.common.project.core.internal.StubsPlugin;

public class CommonServiceCallback {

	/** Collected issues, in report order (thread-safe list: services report from worker threads). */
	public final List<IStatus> issues = Collections.synchronizedList(new ArrayList<IStatus>());

	private final int minSeverity;

	/** @param minSeverity an IStatus severity (e.g. IStatus.WARNING) */
	public CommonServiceCallback(int minSeverity) {
		this.minSeverity = minSeverity;
	}

	/** Keeps the status when its severity is at or above the minimum. */
	public void report(IStatus status) {
		if (status != null && status.getSeverity() >= minSeverity) {
			issues.add(status);
		}
	}

	/** The collected issues as one status; its severity is the highest of them (OK when none). */
	public MultiStatus getMultiStatus() {
		IStatus[] children;
		synchronized (issues) {
			children = issues.toArray(new IStatus[0]);
		}
		String msg = children.length == 1 ? children[0].getMessage() : children.length + " issues"; //$NON-NLS-1$
		return new MultiStatus(StubsPlugin.PLUGIN_ID, 0, children, msg, null);
	}
}
