/*
 * Enumerates license editions with lower-case labels; RemotingLicenseInfo relies on the
 * declaration order, since its ids 128 to 135 follow it.
 */
package com.talnolio.javarebel;

public enum LicenseType {
	UNLICENSED("unlicensed"), EVALUATION("evaluation"), PERSONAL("personal"), BASE(
			"base"), ENTERPRISE("enterprise"), FLOATING("floating"), DEDICATED(
			"dedicated"), FULL("full");

	String label;

	LicenseType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
