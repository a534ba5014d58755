/*
 * Daemon worker that blocks on the pending-event deque and reports events one at a time until it
 * is interrupted.
 */
package com.talnolio.javarebel;

class NotifierThread extends Thread {
    NotifierThread(String name) {
        super(name);
        setContextClassLoader(null);
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                DebuggerAttachEvent e = DebuggerAttachNotifier.pendingEvents.take();
                e.report();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, after which the loop is left and the thread exits.
            Thread.currentThread().interrupt();
        }
    }
}
