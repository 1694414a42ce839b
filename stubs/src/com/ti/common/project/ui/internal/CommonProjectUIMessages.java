/*
 * Stand-in for the IDE's common project UI messages (com.ti.common.project.ui.internal.CommonProjectUIMessages):
 * NLS class; texts in messages.properties beside it.
 */
package com.ti.common.project.ui.internal;

import org.eclipse.osgi.util.NLS;

public class CommonProjectUIMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ti.common.project.ui.internal.messages"; //$NON-NLS-1$

	public static String configurationPropertiesPage_msg_changedDeviceFamily;
	public static String configurationPropertiesPage_msg_changedToolchain;
	public static String configurationPropertiesPage_msp430Ipe_type;
	public static String configurationPropertiesPage_msp430Mpu_type;
	public static String configurationPropertiesPage_outputType;
	public static String configurationPropertiesPage_mainTab;
	public static String configurationPropertiesPage_msg_noConfiguration;
	public static String summaryDialog_msg_projectImport;
	public static String summaryDialog_msg_projectCreation;
	public static String summaryDialog_msg_projectBuild;
	public static String summaryDialog_title;

	static {
		NLS.initializeMessages(BUNDLE_NAME, CommonProjectUIMessages.class);
	}

	private CommonProjectUIMessages() {
	}
}
