/*
 * When run, it logs if logging is enabled and sets the shared ClassInfo.shuttingDown flag.
 */
package com.talnolio.javarebel;

final class ShutdownHook extends Thread {
  @Override
  public void run()
  {
    if (ClassInfo.log.isEnabled()) {
      ClassInfo.log.log("JVM shutdown, disabling class reloading");
    }
    ClassInfo.shuttingDown = true;
  }
}
