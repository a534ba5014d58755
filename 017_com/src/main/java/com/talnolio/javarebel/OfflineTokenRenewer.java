/*
 * Thread that logs a check and echoes success only when acquireOfflineLicense returns true.
 */
package com.talnolio.javarebel;

final class OfflineTokenRenewer extends Thread {
	public void run() {
		RebelLogger.log("Checking for renewed off-line token.");
		if (LicenseClient.acquireOfflineLicense(null, false)) {
			RebelLogger.echo("SUCCESS: Acquired a new off-line license token.");
		}
	}
}
