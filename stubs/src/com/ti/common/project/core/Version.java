/*
 * Stand-in for the IDE's code generation tools version (com.ti.common.project.core.Version): a value
 * object made of a toolchain, dot-separated numbers and an optional alphabetic qualifier.
 * Text form (toString, read back by parse): "<TOOLCHAIN> v<n>[.<n>]*[.<qualifier>]", e.g.
 * "TI v20.2.7", "GNU v9.2.1", "TI v21.6.0.LTS". ZERO ("v0") stands for "no version".
 */
package com.ti.common.project.core;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.common.core.ICommonTypes.ToolChain;

public final class Version implements Comparable<Version> {

	/** "No version"; returned by parse when there is nothing to parse. Compared by identity. */
	public static final Version ZERO = new Version(null, new int[] { 0 }, null);

	private static final Pattern FORMAT = Pattern.compile(
			"(?:([A-Za-z]\\w*)\\s+)?[vV]?(\\d+(?:\\.\\d+)*)(?:\\.([A-Za-z][\\w-]*))?"); //$NON-NLS-1$

	public final ToolChain toolChain;
	private final int[] numbers;
	private final String qualifier;

	public Version(ToolChain toolChain, int[] numbers, String qualifier) {
		if (numbers == null || numbers.length == 0) {
			throw new IllegalArgumentException("a version needs at least one number"); //$NON-NLS-1$
		}
		this.toolChain = toolChain;
		this.numbers = numbers.clone();
		this.qualifier = (qualifier == null || qualifier.isEmpty()) ? null : qualifier;
	}

	/** Parses the text form; a text without toolchain gets TI. Null, blank or garbage give ZERO. */
	public static Version parse(String text) {
		return parse(text, ToolChain.TI);
	}

	/** Parses the text form; a text without toolchain gets defaultToolChain. */
	public static Version parse(String text, ToolChain defaultToolChain) {
		if (text == null) {
			return ZERO;
		}
		Matcher m = FORMAT.matcher(text.trim());
		if (!m.matches()) {
			return ZERO;
		}
		ToolChain tc = defaultToolChain;
		if (m.group(1) != null) {
			tc = ToolChain.fromString(m.group(1));
			if (tc == null) {
				return ZERO;
			}
		}
		String[] tokens = m.group(2).split("\\."); //$NON-NLS-1$
		int[] nums = new int[tokens.length];
		boolean allZero = true;
		try {
			for (int i = 0; i < tokens.length; i++) {
				nums[i] = Integer.parseInt(tokens[i]);
				allZero &= nums[i] == 0;
			}
		} catch (NumberFormatException e) {
			return ZERO; // too many digits
		}
		if (allZero) {
			return ZERO;
		}
		return new Version(tc, nums, m.group(3));
	}

	/** "v20.2.7" or, with the toolchain, "TI v20.2.7" (unique per version). */
	public String toDisplayString(boolean withToolChain) {
		StringBuilder sb = new StringBuilder();
		if (withToolChain && toolChain != null) {
			sb.append(toolChain.name()).append(' ');
		}
		sb.append('v');
		for (int i = 0; i < numbers.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(numbers[i]);
		}
		if (qualifier != null) {
			sb.append('.').append(qualifier);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toDisplayString(true);
	}

	@Override
	public int compareTo(Version o) {
		int c = Integer.compare(toolChain == null ? -1 : toolChain.ordinal(),
				o.toolChain == null ? -1 : o.toolChain.ordinal());
		if (c != 0) {
			return c;
		}
		for (int i = 0; i < Math.max(numbers.length, o.numbers.length); i++) {
			c = Integer.compare(number(i), o.number(i));
			if (c != 0) {
				return c;
			}
		}
		if (qualifier == null || o.qualifier == null) {
			return qualifier == null ? (o.qualifier == null ? 0 : -1) : 1;
		}
		return qualifier.compareTo(o.qualifier);
	}

	private int number(int i) {
		return i < numbers.length ? numbers[i] : 0;
	}

	/** Equal when toolchain, numbers (missing trailing numbers count as 0) and qualifier are. */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		int n = numbers.length;
		while (n > 1 && numbers[n - 1] == 0) {
			n--;
		}
		return Objects.hash(toolChain, Arrays.hashCode(Arrays.copyOf(numbers, n)), qualifier);
	}
}
