/*
 * InterruptedIOException subtype that can also record a cause.
 */
package com.talnolio.javarebel;

import java.io.InterruptedIOException;

public class RebelIOException extends InterruptedIOException {

	public RebelIOException() {
		super();
	}

	public RebelIOException(String s) {
		super(s);
	}

	public RebelIOException(String s, Throwable t) {
		super(s);
		// The superclass has no constructor that takes a cause, so initCause attaches it.
		initCause(t);
	}
}
