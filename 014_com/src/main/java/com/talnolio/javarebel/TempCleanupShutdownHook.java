/*
 * Shutdown-hook thread that runs the registered cleaners and deletes this run's temp directory,
 * then releases and closes the run lock before deleting the run's own index and data index files.
 */
package com.talnolio.javarebel;

class TempCleanupShutdownHook extends Thread {

  TempCleanupShutdownHook(TempIntegrationImpl integration, String threadName) {
    super(threadName);
    this.integration = integration;
  }

  final TempIntegrationImpl integration;

  @Override
  public void run() {
    for (Runnable cleaner: integration.cleaners) {
      cleaner.run();
    }
    FileCleaner.clean(integration.runTemp);
    integration.releaseQuietly(integration.runLock);
    integration.closeQuietly(integration.runLockFile);
    FileCleaner.clean(integration.ownIndexFile);
    FileCleaner.clean(integration.dataIndexFile);
  }

}
