/*
 * Records each accepted socket by passing the server number with the client and remote addresses
 * to SocketInfoRegistry.
 */
package com.talnolio.javarebel;

import java.net.InetSocketAddress;

public class RemoteCallListener implements SocketAcceptListener {

  public void onSocketAccepted(int server, InetSocketAddress client, InetSocketAddress remote) throws Exception {
    SocketInfoRegistry.addSocketMapping(server, client, remote);
  }
  
}
