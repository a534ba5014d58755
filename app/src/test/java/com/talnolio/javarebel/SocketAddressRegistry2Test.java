package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketAddressRegistry2Test {

  @Test
  public void laterConnectionOnSamePortKeepsEarlierAddresses() throws Exception {
    SocketAddressRegistry2 registry = new SocketAddressRegistry2();
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket first = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    try {
      int port = first.getLocalPort();
      InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
      registry.setAddresses(port, local, new InetSocketAddress("127.0.0.1", 6001));
      registry.registerSocket(first);

      registry.setAddresses(port, local, new InetSocketAddress("127.0.0.1", 6002));

      assertEquals(6001, registry.getConnection(first).getRemoteAddr().getPort());
    } finally {
      first.close();
      server.close();
    }
  }
}
