/*
 * Delegates enter, exit and isActive to its own static ThreadCounter, so the state is kept per
 * thread and per class.
 */
package com.talnolio.javarebel;

public class ScopeMonitor {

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
