/*
 * Holds a target host and port plus a local address and port. When handled, it asks the factory to
 * create a socket from these four values and passes the result to setSocket.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;

final class ConnectTask extends SocketHandler {
    
	private final ProtocolSocketFactory factory;
	private final String host;
	private final int port;
	private final InetAddress localAddress;
	private final int localPort;

	ConnectTask(ProtocolSocketFactory factory, String host, int port, InetAddress localAddress, int localPort) {
		this.factory = factory;
		this.host = host;
		this.port = port;
		this.localAddress = localAddress;
		this.localPort = localPort;
	}

	/**
	 * Any IOException from the factory propagates out of handle, and setSocket is then not called.
	 */
	public final void handle() throws IOException {
		setSocket(factory.createSocket(host, port, localAddress, localPort));
	}
	
}
