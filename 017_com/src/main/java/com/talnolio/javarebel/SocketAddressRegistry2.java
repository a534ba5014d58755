package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps pairs of ports and socket addresses. Used to retrieve the local and remote
 * address of a {@link SocketChannel} or {@link Socket} via its local port.
 */
public class SocketAddressRegistry2 {

  // "port" Integer -> SocketAddressPair
  private final Map connectionsByPort = Collections.synchronizedMap(new HashMap(1000));
  
  // SocketChannel -> SocketAddressPair
  // Socket -> SocketAddressPair
  private final Map connectionsByKey = Collections.synchronizedMap(new HashMap(1000));

  /**
   * Returns null and registers nothing unless a complete pair for the local port turns up within
   * the wait in findByPort.
   */
  public SocketAddressPair registerSocket(Socket socket) {
    SocketAddressPair addr = findByPort(socket.getLocalPort());
    if (addr != null) {
      connectionsByKey.put(socket, addr);
    }
    return addr;
  }

  public SocketAddressPair registerChannel(SocketChannel channel) {
    SocketAddressPair addr = findByPort(channel.socket().getLocalPort());
    if (addr != null) {
      connectionsByKey.put(channel, addr);
    }
    return addr;
  }
  
  /**
   * Returns the socket addresses associated with the specified
   * Socket or SocketChannel key, if registered.
   * Returns null if the registry does not know the address(es).
   */
  public SocketAddressPair getConnection(Object key) {
    return (SocketAddressPair) connectionsByKey.get(key);
  }
    
  public SocketAddressPair removeConnection(Object key) {
    return (SocketAddressPair) connectionsByKey.remove(key);
  }

  /**
   * If setAddresses ran first, its pair is found at once. Otherwise an empty pair is published for
   * setAddresses to fill, this thread waits up to 5000 ms, and the port entry is then removed.
   */
  private SocketAddressPair findByPort(int localPort) {
    Integer key = new Integer(localPort);
    
    SocketAddressPair addr;
    boolean created = false;
    synchronized (connectionsByPort) {
      addr =  (SocketAddressPair) connectionsByPort.get(key);
      if (addr == null) {
        addr = new SocketAddressPair();
        connectionsByPort.put(key, addr);
        created = true;
      } else if (addr.isComplete()) {
        connectionsByPort.remove(key);
      }
    }
    if (created) {
      addr.awaitUpdate(5000);
      connectionsByPort.remove(key);
    } 
    
    // Gives null when the wait ended without both addresses.
    return addr.isComplete() ? addr : null;
  }
  
  /**
   * Fills a waiting empty pair in place and wakes its waiter. Otherwise it stores a ready pair for
   * a later findByPort.
   */
  public void setAddresses(int localPort, InetSocketAddress localAddr, InetSocketAddress remoteAddr) {
    Integer portKey = new Integer(localPort);
    synchronized (connectionsByPort) {
     SocketAddressPair addr =  (SocketAddressPair) connectionsByPort.get(portKey);
     if (addr == null) {
       addr = new SocketAddressPair(localAddr, remoteAddr);
       connectionsByPort.put(portKey, addr);
     } else {
       addr.update(localAddr, remoteAddr);
     }     
    }
  }

  
}
