/*
 * Runs as a JVM shutdown hook and sets ResourceRuntime.shuttingDown, so every runtime then reports
 * itself destroyed.
 */
package com.talnolio.javarebel;

final class ShutdownHook extends Thread {

  @Override
  public void run() {
    if (ResourceRuntime.LOG.isEnabled()) {
      ResourceRuntime.LOG.log("JVM shutdown, disabling class reloading");
    }
    ResourceRuntime.shuttingDown = true;
  }
}
