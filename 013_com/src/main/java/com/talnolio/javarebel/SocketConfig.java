package com.talnolio.javarebel;

/**
 * Provides type safe access to http socket and connection parameters.
 */
public class SocketConfig extends ChainedParameters {

	/**
	 * Determines the socket timeout in milliseconds.
	 *
	 * Default is <code>0</code>.
	 */
	public int getSoTimeout() {
		// 0 means no timeout, which is the java.net.Socket meaning of zero.
		return getInt("http.socket.timeout", 0);
	}

	/**
	 * Determines whether Nagle's algorithm is to be used.
	 *
	 * Default is <code>true</code> - algorithm not used.
	 */
	public boolean getTcpNoDelay() {
		// true sets TCP_NODELAY, which turns Nagle's algorithm off.
		return getBoolean("http.tcp.nodelay", true);
	}

	/**
	 * Determines the size of the internal send buffer.
	 *
	 * Default is <code>-1</code>.
	 */
	public int getSendBufferSize() {
		// -1 is not a valid buffer size, so it marks the value as unset.
		return getInt("http.socket.sendbuffer", -1);
	}

	/**
	 * Determines the size of the internal receive buffer.
	 *
	 * Default is <code>-1</code>.
	 */
	public int getReceiveBufferSize() {
		return getInt("http.socket.receivebuffer", -1);
	}

	/**
	 * Determines the linger time of a socket before closing it.
	 *
	 * Default is <code>-1</code>.
	 */
	public int getSoLinger() {
		return getInt("http.socket.linger", -1);
	}

	/**
	 * Determines the timeout in milliseconds until a connection is established.
	 *
	 * Default is <code>0</code>.
	 */
	public int getConnectionTimeout() {
		return getInt("http.connection.timeout", 0);
	}

	/**
	 * Determines whether stale connection check is to be used.
	 *
	 * Default is <code>true</code> - check enabled.
	 */
	public boolean isStaleCheckEnabled() {
		// Read from the same chained parameters as the socket values. The default applies when the
		// key is absent.
		return getBoolean("http.connection.stalecheck", true);
	}
}
