/*
 * Opens a socket through a SocketFactory under a time limit. connect runs a ConnectTaskImpl via
 * ThreadTimeouts.runWithTimeout and turns an UnsupportedClassException from it into a
 * RebelIOException naming the timeout. It then rethrows any exception the task recorded, or else
 * returns the task's socket.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A utility class to connect sockets within timeout.
 */
public final class TimedSocketConnector {

  private TimedSocketConnector() {
  }

  public static Socket connect( SocketFactory outer, String hostname, int port,
      InetAddress localAddr, int localPort, int timeout) throws IOException, 
      UnknownHostException, RebelIOException {
    ConnectTask task = new ConnectTaskImpl( outer, hostname, port, localAddr, localPort);
    try {
      ThreadTimeouts.runWithTimeout( task, timeout);
    }
    catch ( UnsupportedClassException e) {
      throw new RebelIOException( "The host did not accept the connection within timeout of "+timeout+" ms");
    }
    Socket s = task.getSocket();
    if ( task.exception != null) {
      throw task.exception;
    }
    return s;
  }
}
