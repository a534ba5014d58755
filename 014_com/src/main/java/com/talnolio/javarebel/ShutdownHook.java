package com.talnolio.javarebel;

final class ShutdownHook extends Thread {

  @Override
  public void run() {
    if (RebelRuntime.LOG.isEnabled()) {
      RebelRuntime.LOG.log("JVM shutdown, disabling class reloading");
    }
    // From here on, every runtime reports itself destroyed and skips its destruction listeners.
    RebelRuntime.shuttingDown = true;
  }
}
