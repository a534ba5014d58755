/*
 * Checked exception whose constructors pass an optional message to Exception.
 */
package com.talnolio.javarebel;

public class CodecException extends Exception {
	public CodecException() {
		super();
	}

	public CodecException(String msg) {
		super(msg);
	}
}
