/*
 * Stand-in for the IDE's device model (com.ti.ccstudio.devicemodel): an instruction set
 * architecture of a family (e.g. MSP430X, C28x, Cortex-R4) with the endianness types it supports.
 */
package com.ti.ccstudio.devicemodel;

import java.util.Collections;
import java.util.Set;

import com.ti.common.core.ICommonTypes.Endianness;

public final class ISA {
	private final String name;
	private final ISAFamily family;
	private final Set<Endianness> endiannessTypes;

	ISA(String name, ISAFamily family, Set<Endianness> endiannessTypes) {
		this.name = name;
		this.family = family;
		this.endiannessTypes = Collections.unmodifiableSet(endiannessTypes);
	}

	public String getName() {
		return name;
	}

	public ISAFamily getFamily() {
		return family;
	}

	/** Supported endianness types, in the order of the data file. */
	public Set<Endianness> getSupportedEndiannessTypes() {
		return endiannessTypes;
	}

	@Override
	public String toString() {
		return name;
	}
}
