/*
 * Receives datagrams on one multicast socket until it is closed and hands each to ReloadHooks. An
 * I/O error closes the socket and removes it from the shared set, ending the loop.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

class SocketReceiver implements Runnable {

  private MulticastSocket socket;

  private SocketReceiver(MulticastSocket socket) {
    this.socket = socket;
  }

  public void run() {
    while (!socket.isClosed()) {
      // Datagrams longer than 1000 bytes are truncated.
      DatagramPacket dp = new DatagramPacket(new byte[1000], 1000);
      try {
        socket.receive(dp);
        ReloadHooks.receivePacket(dp);
      } catch (IOException ignore) {
        socket.close();
        ReloadHooks.getSockets().remove(socket);
      }
    }
  }

  SocketReceiver(MulticastSocket socket, ConstructorMarker marker) {
    this(socket);
  }

}
