/*
 * Keeps one shared run and one shared debug implementation in static fields that init sets
 * together; run() and debug() return null until init has been called.
 */
package com.talnolio.javarebel.idea.plugin.runner.api;

public class RunnerCommonInstances {
	/**
	 * Volatile, so a value written by init is visible to readers on other threads.
	 */
	private volatile static JRebelRunnerCommon runInstance;
	private volatile static JRebelDebugRunnerCommon debugInstance;
 
	public static void init(JRebelRunnerCommon run, JRebelDebugRunnerCommon debug) {
		runInstance = run;
		debugInstance = debug;
	}

	public static JRebelRunnerCommon run() {
		return runInstance;
	}

	public static JRebelDebugRunnerCommon debug() {
		return debugInstance;
	}

}
