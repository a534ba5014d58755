/*
 * Background loop that blocks on the shared lock until requestRefresh sets the notified flag. It
 * then sends one announcement with the current license version through every socket in the shared
 * set. After that it waits again.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MulticastSocket;
import java.util.Iterator;

class BroadcastSender implements Runnable {
  private BroadcastSender() {
  }

  public void run() {
    while (true) {
      synchronized (ReloadHooks.getLock()) {
        // Clearing the flag before waiting makes each round need a fresh request, and looping on
        // it absorbs wakeups that did not set it.
        ReloadHooks.setNotified(false);
        for (; !ReloadHooks.isNotified(); ) {
          try {
            ReloadHooks.getLock().wait();
          }
          catch (InterruptedException ignore) {
          }
        }
      }
      String version = Licensing2.getLicense2().getVersion();
      synchronized (ReloadHooks.getSockets()) {
        for (Iterator it = ReloadHooks.getSockets().iterator(); it.hasNext(); ) {
          MulticastSocket socket = (MulticastSocket) it.next();
          try {
            ReloadHooks.sendTo(socket, version);
          }
          catch (IOException e) {
            // A socket that fails to send is closed and dropped through the iterator, which is
            // safe because the set's monitor is held.
            socket.close();
            it.remove();
          }
        }
      }
    }
  }

  BroadcastSender(ConstructorMarker marker) {
    this();
  }
}
