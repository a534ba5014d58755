/*
 * Thread for a JVM shutdown hook that calls shutdown on its FileMonitorIntegration when run.
 */
package com.talnolio.javarebel;

class FileMonitorShutdownHook extends Thread {

  FileMonitorShutdownHook(FileMonitorIntegration integration) {
    this.integration = integration;
  }

  final FileMonitorIntegration integration;

  @Override
  public void run() {
    integration.shutdown();
  }

}
