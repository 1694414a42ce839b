/*
 * Stand-in for the IDE's common UI messages (com.ti.common.ui.internal.CommonUIMessages):
 * NLS class; texts in messages.properties beside it.
 */
package com.ti.common.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonUIMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ti.common.ui.internal.messages"; //$NON-NLS-1$

	public static String btnBrowse_label;
	public static String btnMore_label;
	public static String messageBox_warningTitle;
	public static String label_other;

	static {
		NLS.initializeMessages(BUNDLE_NAME, CommonUIMessages.class);
	}

	private CommonUIMessages() {
	}
}
