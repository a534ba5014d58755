/*
 * Reads system properties once during class initialization into static constants and exposes them
 * through static predicates. OS checks are substring tests on the upper-cased os.name.
 * Architecture checks use os.arch, bitness uses sun.arch.data.model, and the Java version comes
 * from java.specification.version.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Locale;

/**
 * Provides utility methods to check the environment the application is running.
 */
public class EnvironmentUtil {
	private static final String OS_ARCH = System.getProperty("os.arch", "");
	/**
	 * Locale.ENGLISH makes upper-casing give the same letters under any default locale. The flags
	 * below read this field, so it must stay declared above them to be set first.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH);

	private static final int java = evalJavaVersion();
	/**
	 * Matching "NDOWS" finds any Windows name. For example, "Windows 98" becomes "WINDOWS 98",
	 * which also contains "NDOWS 9" for the 9x check.
	 */
	private static final boolean isWindows = OS_NAME.indexOf("NDOWS") != -1;
	private static final boolean isWindows9x = OS_NAME.indexOf("NDOWS 9") != -1 || OS_NAME.indexOf("NDOWS ME") != -1;
	private static final boolean isMac = OS_NAME.indexOf("MAC") != -1;
	private static final boolean isLinux = OS_NAME.indexOf("LINUX") != -1;
	/**
	 * A missing data-model property counts as 32-bit, so is64bit then returns false.
	 */
	private static final boolean is32bit = System.getProperty("sun.arch.data.model") == null || System.getProperty("sun.arch.data.model").equals("32");

	public static boolean isAmd64() {
		// Accepts three spellings of 64-bit x86.
		return "x86_64".equals(OS_ARCH) || "x86-64".equals(OS_ARCH) || "amd64".equals(OS_ARCH);
	}

	public static boolean isX86() {
		// A suffix test on "86" matches names such as "x86" or "i686", but not "x86_64" or
		// "amd64".
		return OS_ARCH.endsWith("86");
	}

	/**
	 * @return Major Java version.
	 */
	private static int evalJavaVersion() {
		String version = System.getProperty("java.specification.version");
		// java specification version can either be 1.x or x
		if (version.indexOf('.') != -1) {
			// Old-style versions keep the part after the first dot, so "1.8" gives 8. New-style
			// "17" is parsed directly.
			return Integer.parseInt(version.split("\\.")[1]);
		} else {
			return Integer.parseInt(version);
		}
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

	public static boolean hasJava17() {
		return java >= 17;
	}

    /**
     * Returns the major version computed at class initialization, for example 8 or 17.
     */
    public static int getJavaVersion() {
		return java;
	}

}
