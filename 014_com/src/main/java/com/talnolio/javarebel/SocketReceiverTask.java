package com.talnolio.javarebel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

class SocketReceiverTask implements Runnable {
	private MulticastSocket socket;

	SocketReceiverTask(MulticastSocket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			DatagramPacket datagram = new DatagramPacket(new byte[1000], 1000);
			try {
				socket.receive(datagram);
				LicenseBroadcaster.handlePacket(datagram);
			}
			catch (IOException ex) {
				socket.close();
				LicenseBroadcaster.sockets.remove(socket);
			}
		}
	}
}
