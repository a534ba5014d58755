/*
 * Starts the target on a new daemon thread that has no context class loader, and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class DaemonThreadAction implements PrivilegedAction{

	final Runnable target;

	DaemonThreadAction(Runnable target){
		this.target = target;
	}

	public Object run(){
		DaemonThread t = new DaemonThread(this, target);
		t.start();
		return null;
	}

}
