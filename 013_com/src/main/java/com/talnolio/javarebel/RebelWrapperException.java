/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.talnolio.javarebel;

public class RebelWrapperException extends RuntimeException {

	public RebelWrapperException() {
		super();
	}
	
	public RebelWrapperException(Throwable t) {
		super(t);
	}
}
