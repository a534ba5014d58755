/*
 * Static entry points to its own per-thread nesting counter; isActive is true while enters exceed
 * exits.
 */
package com.talnolio.javarebel;

public class ReentryGuard {

	private static final ThreadCounter counter = new ThreadCounter();

	public static void enter() {
		counter.enter();
	}

	public static void exit() {
		counter.exit();
	}

	public static boolean isActive() {
		return counter.isActive();
	}

}
