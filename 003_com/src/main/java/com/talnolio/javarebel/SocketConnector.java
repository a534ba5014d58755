package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens sockets with a connect timeout.
 */
public final class SocketConnector {

    /**
     * Only static methods; no instances.
     */
    private SocketConnector() {}

    /**
     * Connect to remote host with connect timeout.
     *
     * @param factory Socket factory to create a new socket with.
     * @param remoteHost Remote host to connect
     * @param remotePort remote port
     * @param localHost local host to bind to
     * @param localPort local port to bind to
     * @param timeout connect timeout in ms
     * @return connected socket
     * @throws IOException if network error occurs
     * @throws UnknownHostException if remote host is unknown
     * @throws HostConnectTimeoutException if connection timed out
     */
    public static Socket connect(SocketProvider factory, String remoteHost, int remotePort,
                                 InetAddress localHost, int localPort, int timeout)
                throws IOException, UnknownHostException, HostConnectTimeoutException {

        // Create the connection attempt
        ConnectAttempt attempt = new SocketConnectAttempt(factory, remoteHost, remotePort, localHost, localPort);

        // Attempt to open the connection for the specified timeout
        try {
            // A timeout is reported as HostConnectTimeoutException, and the
            // ExecutionTimeoutException is not chained.
            TimeLimitedRunner.run(attempt, timeout);
        }
        catch (ExecutionTimeoutException ex) {
            throw new HostConnectTimeoutException("The host did not accept the connection within timeout of "
                    + timeout + " ms");
        }

        // Get successfully connected socket
        Socket socket = attempt.getSocket();

        // Rethrow the error of a failed connection
        if (attempt.error != null) {
            // The recorded error is rethrown unchanged, so callers see the original failure type,
            // not a timeout.
            throw attempt.error;
        }

        return socket;
    }
}
