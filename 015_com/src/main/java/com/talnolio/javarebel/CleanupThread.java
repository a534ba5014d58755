package com.talnolio.javarebel;

/**
 * Shutdown hook that stops the embedded server when the JVM exits. It must not throw, or it would
 * disturb shutdown.
 */
class CleanupThread extends Thread {

    final com.talnolio.jrebel.bundled.org.eclipse.jetty.server.gv server;

    CleanupThread(String name, com.talnolio.jrebel.bundled.org.eclipse.jetty.server.gv server) {
        super(name);
        this.server = server;
    }

    @Override
    public void run() {
        try {
            server.j_2();
        } catch (Exception e) {
            // Not much we can do here, anyway
        }
    }

}
