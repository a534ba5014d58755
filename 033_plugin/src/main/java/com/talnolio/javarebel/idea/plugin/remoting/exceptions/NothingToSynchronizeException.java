/*
 * Remoting illegal-state exception with a fixed message saying no module file changes were
 * detected.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class NothingToSynchronizeException extends RemotingIllegalStateException {

	public NothingToSynchronizeException() {
		super("No changes detected in module files.");
	}
}
