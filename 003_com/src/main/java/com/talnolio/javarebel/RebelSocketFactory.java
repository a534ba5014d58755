/*
 * Adds to BaseSocketFactory a method that builds a socket over an existing one.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public interface RebelSocketFactory extends BaseSocketFactory {

  Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException;
  
}
