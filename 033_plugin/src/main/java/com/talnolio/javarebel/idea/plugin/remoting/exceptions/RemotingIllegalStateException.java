package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

/**
 * Remote server support of a module is not ready for use; the message tells the user why.
 */
public class RemotingIllegalStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemotingIllegalStateException(String message) {
		super(message);
	}
}
