/*
 * Reads system properties once, during class initialization, into constants that describe the OS,
 * data model, architecture and Java specification version. The accessors only return these stored
 * values.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Locale;

public class EnvironmentUtil {

	private static final int java = evalJavaVersion();
	private static final boolean isWindows = 
		(System.getProperty("os.name")).toUpperCase(Locale.ENGLISH).indexOf("NDOWS") != -1;
	private static final boolean isWindows9x = 
		(System.getProperty("os.name")).toUpperCase(Locale.ENGLISH).indexOf("NDOWS 9") != -1
		|| (System.getProperty("os.name")).toUpperCase(Locale.ENGLISH).indexOf("NDOWS ME") != -1;
	private static final boolean is32bit =
		System.getProperty("sun.arch.data.model") == null || System.getProperty("sun.arch.data.model").equals("32");
	private static final boolean isMac = (System.getProperty("os.name")).toUpperCase(Locale.ENGLISH).indexOf("MAC") != -1;
	private static final boolean isLinux = (System.getProperty("os.name")).toUpperCase(Locale.ENGLISH).indexOf("LINUX") != -1;
	/**
	 * Matches exactly, so an os.arch of "x86_64" gives false.
	 */
	private static final boolean isAmd64 = "amd64".equals(System.getProperty("os.arch"));

	/**
	 * Evaluates the Java version from "java.specification.version";
	 * for dotted values such as "1.8" the second part is returned.
	 */
	private static int evalJavaVersion() {
		final String jver = System.getProperty("java.specification.version");
		// "1.8" splits into "1" and "8" and gives 8, while "11" has no dot and gives 11.
		return jver.indexOf('.') != -1
			? Integer.parseInt(jver.split("\\.")[1])
			: Integer.parseInt(jver);
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isWindows9x() {
		return isWindows9x;
	}

	public static boolean is32bit() {
		return is32bit;
	}

	public static boolean is64bit() {
		return !is32bit;
	}

	public static boolean isMac() {
		return isMac;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	public static boolean isAmd64() {
		return isAmd64;
	}

	public static boolean hasJava5() {
		return java >= 5;
	}

	public static boolean hasJava6() {
		return java >= 6;
	}

	public static boolean hasJava7() {
		return java >= 7;
	}

	public static boolean hasJava8() {
		return java >= 8;
	}

	public static boolean hasJava9() {
		return java >= 9;
	}

	public static int getJavaVersion() {
		return java;
	}

}
