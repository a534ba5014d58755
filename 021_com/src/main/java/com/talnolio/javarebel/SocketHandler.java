package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;

/**
 * A Runnable that calls {@link #handle()} and keeps the IOException it
 * throws, if any.
 */
public abstract class SocketHandler implements Runnable {

	private Socket socket;

	protected final void setSocket(Socket socket) {
		this.socket = socket;
	}

	protected final Socket getSocket() {
		return socket;
	}

	/**
	 * Handles the socket.
	 * 
	 * @throws IOException if something goes wrong.
	 */
	public abstract void handle() throws IOException;

	/**
	 * The exception thrown by {@link #handle()}, if any.
	 */
	IOException exception;

	/**
	 * Calls {@link #handle()}
	 */
	public void run() {
		// run cannot throw checked exceptions, so an IOException is kept in exception for later
		// inspection. Unchecked exceptions still propagate.
		try {
			handle();
		} catch (IOException e) {
			exception = e;
		}
	}

}
