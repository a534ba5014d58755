/*
 * Adds createSocket4 to SocketFactory, taking an existing client socket, target host and port, and
 * a SOCKS-protocol flag.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public interface ProxiedSocketFactory extends SocketFactory {

    public Socket createSocket4(Socket clientSocket, String host, int port, boolean useSocksProtocol)
            throws IOException, UnknownHostException;
}
