/*
 * Registers StartupTracker's shutdown hook; AccessController.doPrivileged runs it when a security
 * manager is installed.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class RegisterShutdownHookAction implements PrivilegedAction<Object> {

	@Override
	public Object run() {
		StartupTracker.addShutdownHook2();
		return null;
	}

}
