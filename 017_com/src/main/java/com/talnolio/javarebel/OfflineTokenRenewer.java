package com.talnolio.javarebel;

final class OfflineTokenRenewer extends Thread {
	public void run() {
		LogSettings.log("Checking for renewed off-line token.");
		// Success is announced only when a new token was acquired, and a failure logs nothing
		// more.
		if (LicenseClient.acquireOfflineLicense(null, false)) {
			LogSettings.echoPrefix("SUCCESS: Acquired a new off-line license token.");
		}
	}
}
