package com.talnolio.javarebel;

class DaemonThread extends Thread{

	final DaemonThreadAction action;

	DaemonThread(DaemonThreadAction action, Runnable target){
		super(target);
		this.action = action;
		// Daemon, so it never keeps the JVM running.
		setDaemon(true);
		// No context class loader for this thread.
		setContextClassLoader(null);
	}

}
