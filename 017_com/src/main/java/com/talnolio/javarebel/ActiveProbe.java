/*
 * Reports whether its own private per-thread ThreadCounter is currently positive.
 */
package com.talnolio.javarebel;

public class ActiveProbe {

	private static final ThreadCounter counter = new ThreadCounter();

	public static boolean isActive() {
		return counter.isActive();
	}

}
