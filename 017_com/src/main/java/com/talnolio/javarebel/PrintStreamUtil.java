/*
 * Static helpers that print to a PrintStream and return it for chaining.
 */
package com.talnolio.javarebel;

import java.io.PrintStream;

/**
 * Utility methods for {@link PrintStream}.
 * 
 */
public class PrintStreamUtil {
	
	public static PrintStream print(PrintStream ps, CharSequence cs) {
		ps.print(cs);
		return ps;
	}

	public static PrintStream printRange(PrintStream ps, CharSequence cs, int start, int end) {
		// Bounds follow String.substring: start inclusive, end exclusive; bad bounds throw.
		ps.print(String.valueOf(cs).substring(start, end));
		return ps;
	}

	public static PrintStream printChar(PrintStream ps, char c) {
		ps.print(c);
		return ps;
	}
	
}
