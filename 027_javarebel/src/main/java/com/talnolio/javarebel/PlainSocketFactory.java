package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The default class for creating plain (unencrypted)
 * sockets.
 */
public final class PlainSocketFactory implements SocketCreator {

	/**
	 * A single shared instance is used, since instances hold no state.
	 */
	private static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

	static PlainSocketFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a new socket.
	 *
	 * @param host		 the name or IP address of the host to connect to
	 * @param port		 the port to connect to
	 * @param localAddress  the local address to bind the socket to, or
	 *					  <code>null</code> for any
	 * @param localPort	 the port on the local host to bind to,
	 *					  <code>0</code> for any
	 *
	 * @return  the new socket
	 *
	 * @throws IOException   if the socket creation fails
	 */
	public final Socket createSocket(String host, int port,	InetAddress localAddress, int localPort)
			throws IOException {
		return new Socket(host, port, localAddress, localPort);
	}

	/**
		 * Connects a socket to the target host with the given timeout
		 * and other parameters.
		 *
		 * @param host		 the host name/IP
		 * @param port		 the port on the host
		 * @param localAddress  the local address to bind the socket to, or
		 *					  <code>null</code> for any
		 * @param localPort	 the port on the local host to bind to,
		 *					  <code>0</code> for any
		 * @param params		the parameters, must not be null
		 *
		 * @return  Socket a new socket
		 *
		 * @throws IOException  if an I/O error occurs while creating the socket
		 */
		public final Socket connectSocket(String host, int port,
				InetAddress localAddress, int localPort,
				DefaultVisitor params) throws IOException {
	if (params == null) {
	    throw new IllegalArgumentException("Parameters may not be null");
	}

	DefaultVisitor clone = (DefaultVisitor)params;
	// When the parameter is missing, the timeout is 0.
	final int timeout = clone.getIntParameter("http.connection.timeout", 0);

	// A timeout of 0 means no connect timeout, so the plain blocking Socket constructor is used.
	if (timeout == 0) {
	    return createSocket(host, port, localAddress, localPort);
	}

	Socket socket;

	// falls back when no socket could be created via javax.net.SocketFactory
	socket = SocketFactoryHelper.createSocket("javax.net.SocketFactory", host, port, localAddress, localPort, timeout);
	if (socket == null) {
		socket = SocketConnector.connect(this, host, port, localAddress, localPort, timeout);
	}

	return socket;
	}

	/**
	 * Compares this factory with an object.
	 *
	 * @param obj the object to compare with
	 * @return <code>true</code> if the objects are equal, <code>false</code> otherwise
	 */
	public final boolean equals(Object obj) {
	    // Equality is by exact runtime class, so any two instances are equal. hashCode below
	    // agrees with this.
	    if ((obj == null) || (!obj.getClass().equals(getClass()))) {
	        return false;
	    } else {
	        return true;
	    }
	}

	/**
	 * Obtains a hash code for this object.
	 * All instances of this class have the same hash code.
	 * There is no harm in that, since equals harmonizes those, too.
	 *
	 * @return  the hash code for this object
	 */
	public final int hashCode() {
	    return this.getClass().hashCode();
	}

}
