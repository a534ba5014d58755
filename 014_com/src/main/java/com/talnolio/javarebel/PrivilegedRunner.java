/*
 * Privileged action that starts its task on a new DaemonThread and returns null without waiting
 * for it.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class PrivilegedRunner implements PrivilegedAction<Object> {

	final Runnable task;

	PrivilegedRunner(Runnable task) {
		this.task = task;
	}

	public Object run() {
		DaemonThread t = new DaemonThread(this, task);
		t.start();
		return null;
	}
}
