/*
 * Remoting illegal-state exception with a fixed message saying remoting cannot start.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingEngineCantBeStartedException extends RemotingIllegalStateException {

	public RemotingEngineCantBeStartedException() {
		super("Remoting Can't be started.");
	}

}
