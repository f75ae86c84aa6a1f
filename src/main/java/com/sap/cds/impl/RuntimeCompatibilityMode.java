package com.sap.cds.impl;

/**
 * Adopt runtime behavior based on the version of the generated CDS model.
 *
 */
public class RuntimeCompatibilityMode {

	private final boolean rejectVirtualElements;

	public RuntimeCompatibilityMode(int majorVersion) {
		// Only majors 1 and 2 are accepted. For example, 3 or 0 throws.
		if (majorVersion < 1 || majorVersion > 2)
			throw new IllegalArgumentException(String.format("Compiler version %s is not supported", majorVersion));

		// virtual elements
		// - accepted for 1.x
		// - rejected for 2.x
		rejectVirtualElements = majorVersion == 2;
	}

	public boolean rejectVirtualElements() {
		return rejectVirtualElements;
	}
}
