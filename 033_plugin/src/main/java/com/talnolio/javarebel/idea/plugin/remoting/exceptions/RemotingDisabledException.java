/*
 * Remoting illegal-state exception for disabled remoting, with a message the caller supplies.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingDisabledException extends RemotingIllegalStateException {

	public RemotingDisabledException(String message) {
		super(message);
	}
	
}
