/*
 * A thread used as the registry's JVM shutdown hook that stops its owner's monitors.
 */
package com.talnolio.javarebel;

class ShutdownHookThread extends Thread {

  final FileMonitorRegistry owner;

  ShutdownHookThread(FileMonitorRegistry owner) {
    super();
    this.owner = owner;
  }

  public void run() {
    FileMonitorRegistry.shutdown(owner);
  }

}
