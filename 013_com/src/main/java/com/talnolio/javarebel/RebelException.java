/*
 * Exception type whose constructors pass the message and root cause to RebelBaseException.
 */
package com.talnolio.javarebel;

public class RebelException extends RebelBaseException
{

	public RebelException() {
		super();
	}

	public RebelException(String s) {
		super(s);
	}

	public RebelException(String message, Throwable rootCause) {
		super(message, rootCause);
	}
}
