/*
 * Stand-in for the IDE's common core plug-in class (com.ti.common.core.internal.CommonCorePlugin):
 * only the content-type test. Content types come from the platform's content type manager; the
 * linker command file type (com.ti.common.core.linkerCommandFile) is declared in stubs/plugin.xml.
 */
package com.ti.common.core.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;

public final class CommonCorePlugin {

	public static final String CONTENT_TYPE_LINKER_COMMAND_FILE = "com.ti.common.core.linkerCommandFile"; //$NON-NLS-1$

	private CommonCorePlugin() {
	}

	/**
	 * True when the file name is associated with the given content type or with one of its
	 * sub-types. Unknown content type ids and null names give false.
	 */
	public static boolean isFileOfContentType(String fileName, String contentTypeId) {
		if (fileName == null || contentTypeId == null) {
			return false;
		}
		IContentTypeManager manager = Platform.getContentTypeManager();
		IContentType wanted = manager.getContentType(contentTypeId);
		if (wanted == null) {
			return false;
		}
		for (IContentType type : manager.findContentTypesFor(fileName)) {
			if (type.isKindOf(wanted)) {
				return true;
			}
		}
		return false;
	}
}
