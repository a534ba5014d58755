/*
 * Static wrapper around a private ThreadCounter; isActive holds on a thread until its exits match
 * its enters.
 */
package com.talnolio.javarebel;

public class ReentryLatch {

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
