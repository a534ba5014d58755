/*
 * Shutdown hook body: it records a final "shutdown" entry and then writes out all the recorded
 * messages.
 */
package com.talnolio.javarebel;

class ShutdownHookThread extends Thread {

	ShutdownHookThread(String name) {
		super(name);
	}
	
	@Override
	public void run() {
		StartupTracker.record("shutdown");
		StartupTracker.flush();
	}

}
