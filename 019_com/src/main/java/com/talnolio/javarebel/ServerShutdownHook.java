/*
 * Shutdown-hook thread that stops the embedded server when the JVM exits, ignoring any exception
 * from stop.
 */
package com.talnolio.javarebel;

final class ServerShutdownHook extends Thread {
    final EmbeddedServer server;
    ServerShutdownHook(final EmbeddedServer server) {
        super();
        this.server = server;
    }

    @Override
    public void run() {
        try {
        	server.stop();
        } catch (Exception e) {
            // ignored
        }
    }
}
