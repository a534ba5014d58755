/*
 * Closed set of restricted platforms as EnumBase constants. getName gives the lower-case string
 * that FileLicenseData matches against "limited" and TokenLicenseData against "platform". values
 * returns a copy of the shared array.
 */
package com.talnolio.javarebel;

public final class Platform extends EnumBase {

	public static final Platform SCALA = new Platform("SCALA", 0, "scala");

	public static final Platform MYECLIPSE = new Platform("MYECLIPSE", 1, "myeclipse");

	public static final Platform VAADIN = new Platform("VAADIN", 2, "vaadin");

	String name;

	private static final Platform[] VALUES = {SCALA, MYECLIPSE, VAADIN};

	public static Platform[] values() {
		return VALUES.clone();
	}

	private Platform(String constantName, int ordinal, String name) {
		super(constantName, ordinal);
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
