/*
 * Shared static state for the socket hooks: a synchronized map from each socket object to its
 * SocketBinding, and a SocketAddressRegistry2 instance that records accepted connections. Lookups
 * by socket are direct map gets, while lookups by source address scan every entry under the map's
 * lock.
 */
package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SocketInfoRegistry {

  /**
   * Keys are the socket objects themselves, matched by their equals and hashCode; an entry and its
   * socket stay referenced until removeSocketInfo is called.
   */
  private static final Map socketInfoByOwner = Collections.synchronizedMap(new HashMap());
  /**
   * Every accepted-connection method below delegates to this single instance.
   */
  private static final SocketAddressRegistry2 acceptedInfoRegistry = new SocketAddressRegistry2();

  public static SocketBinding getSocketInfo(Object socket) {
    return (SocketBinding) socketInfoByOwner.get(socket);
  }

  public static void putSocketInfo(Object socket, SocketBinding info) {
    socketInfoByOwner.put(socket, info);
  }

  /**
   * Returns the first binding from any socket whose source address matches; if several match,
   * HashMap iteration order decides which.
   */
  public static SocketBinding lookupSocketInfo(InetSocketAddress localAddress) {
    return searchSocketInfo(localAddress, null, false);
  }

  /**
   * Removes matching entries of other sockets until the scan reaches serverSocket's own entry,
   * where it returns.
   */
  public static void claimSocketInfo(InetSocketAddress localAddress, Object serverSocket) {
    searchSocketInfo(localAddress, serverSocket, true);
  }

  private static SocketBinding searchSocketInfo(InetSocketAddress localAddress, Object serverSocket, boolean masterChange) {
      // Iterating a synchronizedMap view needs this explicit lock, because the wrapper only locks
      // single calls; removal goes through the iterator so the loop is not broken by
      // ConcurrentModificationException.
      synchronized (socketInfoByOwner) {
        for (Iterator i = socketInfoByOwner.keySet().iterator(); i.hasNext();) {
          Object key = i.next();
          SocketBinding info = (SocketBinding) socketInfoByOwner.get(key);
          if (info.getSourceAddress().equals(localAddress)) {
            if (masterChange) {
              if (key != serverSocket) {
                i.remove();
              } else {
                return info; //serverSocket already has info
              }
            } else {
              return info;
            }
          }
        }
      }
    return null;
  }


  public static void removeSocketInfo(Object socket) {
    socketInfoByOwner.remove(socket);
  }



  public static SocketAddressPair getAcceptedSocketInfo(Socket acceptedSocket) {
    return acceptedInfoRegistry.registerSocket(acceptedSocket);
  }

  public static SocketAddressPair getAcceptedChannelInfo(SocketChannel acceptedSocket) {
    return acceptedInfoRegistry.registerChannel(acceptedSocket);
  }

  public static SocketAddressPair getAcceptedInfoOf(Object accepted) {
    return acceptedInfoRegistry.getConnection(accepted);
  }

  /**
   * Delegates to removeConnection of the accepted-connection registry, not getConnection as
   * getAcceptedInfoOf does.
   */
  public static SocketAddressPair getAcceptedInfoByKey(Object acceptedChannel) {
    return acceptedInfoRegistry.removeConnection(acceptedChannel);
  }

  /**
   * Keys the address pair by an int hash code rather than by the socket object.
   */
  public static void addSocketMapping(int hashCode, InetSocketAddress localSocketAddress, InetSocketAddress remoteSocketAddress) {
    acceptedInfoRegistry.setAddresses(hashCode, localSocketAddress, remoteSocketAddress);
  }


}
