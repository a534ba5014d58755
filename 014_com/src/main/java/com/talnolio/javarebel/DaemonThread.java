/*
 * Runs a task as a daemon thread with a null context class loader, keeping a reference to its
 * runner.
 */
package com.talnolio.javarebel;

class DaemonThread extends Thread {

	final PrivilegedRunner owner;
	
	DaemonThread(PrivilegedRunner owner, Runnable target) {
		super(target);
		this.owner = owner;
		setDaemon(true);
		setContextClassLoader(null);
	}
}
