package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.Iterator;

class BroadcastTask implements Runnable {
	@Override
	public void run() {
		while (true) {
			synchronized (LicenseBroadcaster.lock) {
				LicenseBroadcaster.notifyPending = false;
				while (!LicenseBroadcaster.notifyPending) {
					try {
						LicenseBroadcaster.lock.wait();
					}
					catch (InterruptedException ex) {}
				}
			}

			// send data
			String jrebelVersion = RebelEnvironment.getSpecificationVersion2();
			synchronized (LicenseBroadcaster.sockets) {
				for (Iterator<MulticastSocket> i = LicenseBroadcaster.sockets.iterator(); i.hasNext();) {
					MulticastSocket socket = i.next();
					try {
						LicenseBroadcaster.sendAnnouncement(socket, jrebelVersion);
					}
					catch (IOException ex) {
						socket.close();
						i.remove();
					}
				}
			}
		}
	}
}
