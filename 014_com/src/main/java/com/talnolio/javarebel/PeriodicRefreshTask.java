package com.talnolio.javarebel;

class PeriodicRefreshTask implements Runnable {
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60000L);
			}
			catch (InterruptedException ex) {}
			LicenseBroadcaster.refreshSockets();
		}
	}
}
