package com.sap.cds.reflect.impl;

import java.util.Objects;

/**
 * Version of the compiler that created a model, e.g. 1.24.0.
 */
public class CdsVersion {

	private final int major;
	private final int minor;
	private final int patch;
	private final int build;

	public CdsVersion(int major, int minor, int patch, int build) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.build = build;
	}

	public int getMajor() {
		return major;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CdsVersion)) {
			return false;
		}
		CdsVersion other = (CdsVersion) obj;
		// All four parts must match, although only the major part has a getter.
		return major == other.major && minor == other.minor && patch == other.patch && build == other.build;
	}

	@Override
	public int hashCode() {
		// Hashes the same four parts that equals compares, so equal versions hash alike.
		return Objects.hash(major, minor, patch, build);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + "." + build;
	}
}
