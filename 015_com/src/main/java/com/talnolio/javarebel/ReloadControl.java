/*
 * A static on/off switch over one shared MonitorCounter: entered, exited and checked for being
 * held.
 */
package com.talnolio.javarebel;

public class ReloadControl {

	private static final MonitorCounter delegate = new MonitorCounter();

	public static void initialize() {
		delegate.enter();
	}

	public static void shutdown() {
		delegate.exit();
	}

	public static boolean isActive() {
		return delegate.isHeld();
	}

}
