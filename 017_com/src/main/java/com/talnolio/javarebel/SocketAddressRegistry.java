/*
 * Keeps a static set of socket addresses that transformBind may redirect: addAddress fills it and
 * containsAddress is checked on each bind.
 */
package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Source addresses that ServerSocketHooks.transformBind is allowed to redirect.
 */
public class SocketAddressRegistry {

  private final static Logger logger = LoggerFactory.getInstance().prefix("SocketAddressManager: ");
  private final static Set boundAddresses = new HashSet();


  /**
   * A null host gives the wildcard address for the port. A bind address only matches if
   * InetSocketAddress.equals finds it equal to an entry added here. Adding the same address twice
   * leaves one entry.
   */
  public static void addAddress(String bindAddress, int port) {
    InetSocketAddress sa;
    if (bindAddress == null) {
      sa = new InetSocketAddress(port);
    } else {
      sa = new InetSocketAddress(bindAddress, port);
    }
    boundAddresses.add(sa);
    logger.log("Added " + sa);
  }



  public static boolean containsAddress(InetSocketAddress address) {
    boolean response = boundAddresses.contains(address);
    logger.log("Contains " + address + " -> " + response);
    return response;
  }

}
