/* Stand-in for the IDE's own perspective (com.ti.ccstudio.TICPerspective): the Project Explorer beside the editors, the Problems view below, the resource explorer's place on the right. */
package com.ti.ccstudio.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

import com.ti.ccstudio.resource.explorer.internal.ResourceExplorerView;

public class TICPerspective implements IPerspectiveFactory {
	public static final String ID = "com.ti.ccstudio.TICPerspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, editorArea);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		// the resource explorer opens right of the editors, not in the Problems (and Advice) stack
		layout.addPlaceholder(ResourceExplorerView.ID, IPageLayout.RIGHT, 0.6f, editorArea);
	}
}
