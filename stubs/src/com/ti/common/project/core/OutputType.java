/*
 * Stand-in for the IDE's build output types (com.ti.common.project.core.OutputType). Each type may
 * derive from a parent type (isSubTypeOf). DEFAULT is the generic type a project gets when no
 * specific one is chosen ("Other" in the new-project page); it builds like an executable.
 * CONFIGURATION_PACKAGE is the template-driven one: only project templates produce it.
 */
package com.ti.common.project.core;

public enum OutputType {
	EXECUTABLE("Executable", false, null), //$NON-NLS-1$
	STATIC_LIBRARY("Static Library", false, null), //$NON-NLS-1$
	CONFIGURATION_PACKAGE("Configuration Package", true, STATIC_LIBRARY), //$NON-NLS-1$
	DEFAULT("Custom", false, null); //$NON-NLS-1$

	private final String displayName;
	private final boolean templateDriven;
	private final OutputType parent;

	OutputType(String displayName, boolean templateDriven, OutputType parent) {
		this.displayName = displayName;
		this.templateDriven = templateDriven;
		this.parent = parent;
	}

	/** Display name. */
	public String getName() {
		return displayName;
	}

	/** True for types that only project templates define. */
	public boolean isTemplateDriven() {
		return templateDriven;
	}

	/** True when this type is the given type or derives from it. */
	public boolean isSubTypeOf(OutputType type) {
		for (OutputType t = this; t != null; t = t.parent) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	public OutputTypeReference createReference() {
		return new OutputTypeReference(this);
	}

	/** The type whose name() or display name equals s ignoring case; null if none. */
	public static OutputType fromString(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		for (OutputType type : values()) {
			if (type.name().equalsIgnoreCase(t) || type.displayName.equalsIgnoreCase(t)) {
				return type;
			}
		}
		return null;
	}
}
