/*
 * Stand-in for the IDE's output type reference (com.ti.common.project.core.OutputTypeReference):
 * what a configuration stores as its output type. Its text form is the referenced OutputType's
 * name() (e.g. "STATIC_LIBRARY"), read back by fromString.
 */
package com.ti.common.project.core;

public final class OutputTypeReference {

	private final OutputType type;

	public OutputTypeReference(OutputType type) {
		if (type == null) {
			throw new IllegalArgumentException("type is null"); //$NON-NLS-1$
		}
		this.type = type;
	}

	/** Null for null or an unknown type. */
	public static OutputTypeReference fromString(String s) {
		OutputType type = OutputType.fromString(s);
		return type == null ? null : new OutputTypeReference(type);
	}

	/** Display name of the referenced type. */
	public String getName() {
		return type.getName();
	}

	public OutputType getReference() {
		return type;
	}

	public boolean isSubTypeOf(OutputType other) {
		return type.isSubTypeOf(other);
	}

	@Override
	public String toString() {
		return type.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OutputTypeReference && ((OutputTypeReference) obj).type == type;
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}
}
