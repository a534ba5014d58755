/*
 * A named thread that stops the given server when it runs; EmbeddedRemoting registers one as a JVM
 * shutdown hook for its server.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.eclipse.jetty.server.Server;

class CleanupThread extends Thread {

    final Server server;

    CleanupThread(String name, Server server) {
        super(name);
        this.server = server;
    }

    @Override
    public void run() {
        try {
            server.stop();
        } catch (Exception e) {
            // Not much we can do here, anyway
        }
    }

}
