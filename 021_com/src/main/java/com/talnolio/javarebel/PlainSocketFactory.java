/*
 * A shared instance that creates plain sockets connected to a host and bound to a given local
 * address and port. The variant taking parameters adds a connect timeout when one is configured.
 * All instances are equal and share one hash code.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class PlainSocketFactory implements ProtocolSocketFactory {

    private static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

    static PlainSocketFactory getInstance() {
        return INSTANCE;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        Socket socket = new Socket(host, port, clientHost, clientPort);
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, DefaultExtension params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        DefaultExtension defaultParameters = params;
        int timeout = 0;
        timeout = defaultParameters.getIntParameter("http.connection.timeout", 0);

        // A timeout of 0 means no timeout.
        if (timeout == 0)
            return createSocket(host, port, clientHost, clientPort);

        // A non-zero timeout is first tried through SocketCreator with the javax.net.SocketFactory
        // name; a null result falls back to TimeoutSocketFactory, which is handed this factory.
        Socket socket = SocketCreator.createFromFactory("javax.net.SocketFactory", host, port, clientHost, clientPort, timeout);
        if (socket != null)
            return socket;
        else
            return TimeoutSocketFactory.connectWithTimeout(this, host, port, clientHost, clientPort, timeout);
    }

    /**
     * Equality is by exact class and matches hashCode, so every PlainSocketFactory equals every
     * other.
     */
    public boolean equals(Object obj) {
        return (obj != null) && (obj.getClass().equals(getClass()));
    }

    public int hashCode() {
        return getClass().hashCode();
    }

}
