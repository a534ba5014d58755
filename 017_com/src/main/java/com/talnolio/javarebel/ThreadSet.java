/*
 * Static per-thread set of strings; checks, adds and removes affect only the calling thread's own
 * HashSet.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ThreadSet {

	private static final ThreadLocal threadSet = new SetLocal();

	public static boolean contains2(String value) {
		return ((Set)threadSet.get()).contains(value);
	}

	public static void add2(String value) {
		((Set)threadSet.get()).add(value);
	}

	public static void remove2(String value) {
		((Set)threadSet.get()).remove(value);
	}

}
