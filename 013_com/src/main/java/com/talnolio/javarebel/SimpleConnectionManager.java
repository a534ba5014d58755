/*
 * Hands out one reusable HttpConnection, meant for a single user at a time. openStream creates the
 * connection on first use and reuses it when the request matches and allows reuse. Otherwise it
 * closes the connection and retargets it to the new host, port, proxy and path. closeStream takes
 * it back and either closes it or just drops its pending input. inUse and idleSince track the
 * checkout, and a second openStream before closeStream only logs a warning.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.apache.commons.logging.Log;
import com.talnolio.bundled.org.apache.commons.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class SimpleConnectionManager implements Dispatcher
{
	/**
	 * The logger's class is resolved by name and cached in managerClass.
	 */
	private static final Log log = LogFactory.getLog(SimpleConnectionManager.managerClass == null?(SimpleConnectionManager.managerClass = classForName("com.talnolio.javarebel.ba")):SimpleConnectionManager.managerClass);

	protected HttpConnection connection;
	private ConnectionParams params = new ConnectionParams();
	private long idleSince = Long.MAX_VALUE;
	private volatile boolean inUse = false;
	private boolean closeOnRelease = false;
	static Class managerClass;

	static void closeStream2(HttpConnection conn) {
		InputStream is = conn.getInputStream();
		if (is != null) {
			// The stream is detached before closing so it is not closed twice; if closing fails,
			// the whole connection is closed instead.
			conn.setInputStream(null);
			try {
				is.close();
			}
			catch (IOException e) {
				conn.close();
			}
		}
	}

	public HttpConnection openStream(ResourceRequest request, long timeout)
	{
		if (connection == null) {
			connection = new HttpConnection(request);
			connection.setManager(this);
			// A new connection starts with a copy of this manager's parameters.
			connection.getState().copyFrom(this.params);
		}
		else if (request.matches(connection) && request.isReusable(connection))
		{
			closeStream2(connection);
		} else {
			if (connection.isOpen()) {
				connection.close();
			}
			connection.setHost(request.getHost());
			connection.setPort(request.getPort());
			connection.setSecure(request.isSecure());
			connection.setProxy(request.getProxy());
			connection.setPath(request.getPath());
			connection.setQuery(request.getQuery());
		}

		// Long.MAX_VALUE marks the connection as not idle while it is checked out.
		this.idleSince = 9223372036854775807L;
		if (this.inUse) {
			log.warn("SimpleHttpConnectionManager being used incorrectly.  Be sure that HttpMethod.releaseConnection() is always called and that only one thread and/or method is using this connection manager at a time.");
		}
		this.inUse = true;

		return connection;
	}

	public void closeStream(HttpConnection conn)
	{
		// Only the connection this manager handed out may be released here.
		if (conn != this.connection) {
			throw new IllegalStateException("Unexpected release of an unknown connection.");
		}

		if (this.closeOnRelease)
			this.connection.close();
		else {
			closeStream2(this.connection);
		}
		this.inUse = false;

		// Idle time counts from the moment of release.
		this.idleSince = System.currentTimeMillis();
	}

	public ConnectionParams getSource() {
		return this.params;
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
