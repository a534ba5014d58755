/*
 * Static enter, exit and isActive over one private per-thread counter not shared with other
 * classes.
 */
package com.talnolio.javarebel;

public class MonitorFacade {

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
