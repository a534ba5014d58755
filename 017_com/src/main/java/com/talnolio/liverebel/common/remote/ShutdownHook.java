/*
 * JVM shutdown thread that first runs the Runnable registered in CommandCenter, if any, then shuts
 * down the shared connection pool. Each step has its own catch, so a failure in the first still
 * lets the pool shut down.
 */
package com.talnolio.liverebel.common.remote;

final class ShutdownHook extends Thread {
    public void run() {
      try {
        if (CommandCenter.getShutdownHook() != null) {
          CommandCenter.getShutdownHook().run();
        }
      } catch (Throwable t) {
        CommandCenter.getLogger().error("Failed to run shutdown hook:", t);
      }

      try {
        CommandCenter.getConnectionPool().shutdown();
      } catch (Throwable t) {
        CommandCenter.getLogger().error("Failed to shutdown connection manager:", t);
      }
    }
  }
