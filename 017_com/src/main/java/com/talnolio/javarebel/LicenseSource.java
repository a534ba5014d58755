/*
 * Fixed set of places a license can come from, built as EnumBase constants with a constant name,
 * an ordinal and a lower-case name. Each constant is a single instance, so License can compare
 * sources with equals. VALUES lists them in ordinal order 0 to 4.
 */
package com.talnolio.javarebel;

public final class LicenseSource extends EnumBase {

	public static final LicenseSource LICENSE_FILE = new LicenseSource("LICENSE_FILE", 0, "license_file");

	public static final LicenseSource MYJREBEL = new LicenseSource("MYJREBEL", 1, "myjrebel");

	public static final LicenseSource LICENSE_SERVER2 = new LicenseSource("LICENSE_SERVER2", 2, "license_server2");
	
	public static final LicenseSource REMOTING = new LicenseSource("REMOTING", 3, "remoting");

	public static final LicenseSource LICENSE_SERVER1 = new LicenseSource("LICENSE_SERVER1", 4, "license_server1");

	String name;

	private static final LicenseSource[] VALUES = {LICENSE_FILE, MYJREBEL, LICENSE_SERVER2, REMOTING, LICENSE_SERVER1};

	private LicenseSource(String constantName, int ordinal, String name) {
		super(constantName, ordinal);
		this.name = name;
	}
}
