/*
 * Thread run at JVM shutdown to stop the embedded server. Any exception from stop is swallowed so
 * shutdown can continue.
 */
package com.talnolio.javarebel;

final class RemotingShutdownHook extends Thread {
  final EmbeddedServer server;

  RemotingShutdownHook(EmbeddedServer server) {
    this.server = server;
  }

  public void run() {
    try {
      server.stop();
    } catch (Exception e) {
      // ignored
    }
  }
}
