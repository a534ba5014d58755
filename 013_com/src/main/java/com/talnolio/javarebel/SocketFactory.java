/*
 * Declares two ways to open a socket to a host and port from a given local address and port;
 * createSocket2 also takes a SocketConfig and may throw RebelIOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public interface SocketFactory {

  public Socket createSocket2(String host, int port, InetAddress localHost, int localPort, SocketConfig sockConfig) throws IOException, UnknownHostException, RebelIOException;

  public Socket createSocket3(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException;
}
