/*
 * Wraps ArchiveWarSource.doUnpack as a privileged action that SecurityController can run, passing
 * its IOException through and returning null.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedDirectExceptionAction;

class UnpackAction implements PrivilegedDirectExceptionAction<Object, IOException> {

	final ArchiveWarSource war;

	UnpackAction(ArchiveWarSource war) {
		super();
		this.war = war;
	}

	@Override
	public Object run() throws IOException {
		war.doUnpack();
		return null;
	}
}
