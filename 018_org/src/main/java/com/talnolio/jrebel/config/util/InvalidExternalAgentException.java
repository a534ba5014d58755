/*
 * Checked exception whose four constructors pass an optional message and an optional cause
 * straight to Exception, adding no state of its own.
 */
package com.talnolio.jrebel.config.util;

public class InvalidExternalAgentException extends Exception {

	public InvalidExternalAgentException(Throwable cause) {
		super(cause);
	}

	public InvalidExternalAgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidExternalAgentException(String message) {
		super(message);
	}

	public InvalidExternalAgentException() {
		super();
	}
}
