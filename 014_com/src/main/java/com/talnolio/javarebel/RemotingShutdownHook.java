/*
 * Shutdown-hook thread that stops the embedded remoting server when the JVM exits. Exceptions from
 * stop are swallowed so shutdown goes on.
 */
package com.talnolio.javarebel;

final class RemotingShutdownHook extends Thread {

	final EmbeddedServer server;

	RemotingShutdownHook(EmbeddedServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		try {
			server.stop();
		} catch (Exception e) {
		}
	}

}
