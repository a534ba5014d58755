/*
 * Opens a socket through a ProtocolSocketFactory on a separate daemon thread whose run
 * ThreadTimeouts.enforce bounds, turning a timeout into RebelIOException and rethrowing any
 * exception the connect task recorded.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class TimeoutSocketFactory {

  private TimeoutSocketFactory() {}

  public static Socket connectWithTimeout(ProtocolSocketFactory socketFactory, String host,
      int port, InetAddress localAddress, int localPort, int timeout) throws IOException {
    ConnectTask handler = new SocketConnectTask(socketFactory, host, port, localAddress, localPort);
    try {
      Thread t = new Thread(handler, "Timeout guard");
      // A daemon thread cannot keep the JVM alive if its connect is still hanging after the
      // timeout.
      t.setDaemon(true);

      ThreadTimeouts.enforce(t, timeout);
    }
    catch (ConnectTimeoutException e) {
      throw new RebelIOException("The host did not accept the connection within timeout of "
          + timeout + " ms");
    }

    Socket socket = handler.getSocket();
    if (handler.exception != null) {
      throw handler.exception;
    }
    return socket;
  }

}
