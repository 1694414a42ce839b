/*
 * Stand-in for the IDE's common core types (com.ti.common.core.ICommonTypes): the enums shared by
 * the project, device and build models. Each enum's fromString is null-tolerant, ignores case and
 * reads back what toString writes (it also accepts the constant's name).
 */
package com.ti.common.core;

public interface ICommonTypes {

	/** Kind of code generation toolchain. */
	enum ToolChain {
		TI, GNU;

		public static ToolChain fromString(String s) {
			return find(ToolChain.class, s);
		}
	}

	/** One constant per ISA family of the device data. */
	enum DeviceFamily {
		MSP430, C2000, ARM;

		public static DeviceFamily fromString(String s) {
			return find(DeviceFamily.class, s);
		}
	}

	enum Endianness {
		LITTLE("little"), BIG("big");

		private final String text;

		Endianness(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		public static Endianness fromString(String s) {
			return find(Endianness.class, s);
		}
	}

	/** Object file format of the build output. */
	enum OutputFormat {
		COFF, ELF;

		public static OutputFormat fromString(String s) {
			return find(OutputFormat.class, s);
		}
	}

	/** The constant whose toString() or name() equals s ignoring case and surrounding blanks; null if none. */
	private static <E extends Enum<E>> E find(Class<E> type, String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		for (E e : type.getEnumConstants()) {
			if (e.toString().equalsIgnoreCase(t) || e.name().equalsIgnoreCase(t)) {
				return e;
			}
		}
		return null;
	}
}
