/* Stand-in for Eclipse CDT UI (not served by any registry here): the tool-settings page store over the stand-in model. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ITool;

/** An entry of the tool-settings tree: a tool, or a category of an option holder. */
public class ToolListElement {
	private final IHoldsOptions holder;
	private final IOptionCategory category;

	public ToolListElement(ITool tool) {
		this(tool, null);
	}

	public ToolListElement(IHoldsOptions holder, IOptionCategory category) {
		this.holder = holder;
		this.category = category;
	}

	/** The tool, when this element stands for a whole tool; null for a category. */
	public ITool getTool() {
		return category == null && holder instanceof ITool ? (ITool) holder : null;
	}

	public IHoldsOptions getHoldOptions() {
		return holder;
	}
}
