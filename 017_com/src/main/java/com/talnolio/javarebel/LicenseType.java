/*
 * Closed set of license types as EnumBase constants with ordinals 0 to 7 and lower-case names.
 * TokenLicenseData matches a map's type string against getName, so these names are the values
 * expected in version 2.0 data, and an unmatched string maps to UNLICENSED there.
 */
package com.talnolio.javarebel;

public final class LicenseType extends EnumBase {

	public static final LicenseType UNLICENSED = new LicenseType("UNLICENSED", 0, "unlicensed");

	public static final LicenseType EVALUATION = new LicenseType("EVALUATION", 1, "evaluation");

	public static final LicenseType PERSONAL = new LicenseType("PERSONAL", 2, "personal");

	public static final LicenseType BASE = new LicenseType("BASE", 3, "base");

	public static final LicenseType ENTERPRISE = new LicenseType("ENTERPRISE", 4, "enterprise");

	public static final LicenseType FLOATING = new LicenseType("FLOATING", 5, "floating");

	public static final LicenseType DEDICATED = new LicenseType("DEDICATED", 6, "dedicated");

	public static final LicenseType FULL = new LicenseType("FULL", 7, "full");

	String name;

	private static final LicenseType[] VALUES = {UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL};

	/**
	 * Returns a copy, so callers cannot reorder or replace entries in the shared array.
	 */
	public static LicenseType[] values() {
		return VALUES.clone();
	}

	private LicenseType(String constantName, int ordinal, String name) {
		super(constantName, ordinal);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
