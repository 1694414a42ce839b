/*
 * Stand-in for the IDE's property page node (com.ti.common.project.ui.internal.properties.BasePropertyNode):
 * a JFace preference node holding a ready page, with a label used to order the nodes.
 */
package com.ti.common.project.ui.internal.properties;

import org.eclipse.jface.preference.PreferenceNode;

public class BasePropertyNode extends PreferenceNode {

	public BasePropertyNode(String id) {
		super(id);
	}

	/** Ordering key of the node among the property pages; by default its label text. */
	public String getLabel() {
		return getLabelText();
	}
}
