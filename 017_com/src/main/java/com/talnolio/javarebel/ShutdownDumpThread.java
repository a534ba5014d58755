/*
 * Prints the full profile report when the JVM shuts down.
 */
package com.talnolio.javarebel;

final class ShutdownDumpThread extends Thread {

	public void run() {
		PerfTimer.runReport();
	}

}
