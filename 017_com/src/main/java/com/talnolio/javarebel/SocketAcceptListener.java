package com.talnolio.javarebel;

import java.net.InetSocketAddress;

/**
 * A listener for socket accept events.
 */
public interface SocketAcceptListener {

  /**
   * Notifies this listener that the agent running on the supplied local port
   * has accepted a socket with the specified ends.
   *
   * @param localPort
   *          Port on which the local agent is listening.
   * @param localAddr
   *          Local address of the socket.
   * @param remoteAddr
   *          Remote address of the other socket end.
   *
   * @throws Exception
   *          If an error occurs when attempting to process the event.
   */
  void onSocketAccepted(int localPort,
                        InetSocketAddress localAddr,
                        InetSocketAddress remoteAddr) throws Exception;
}
