package com.talnolio.javarebel;

/**
 * Runs after a license server activation, whether it succeeded or was aborted: the stored license
 * state is reset to prefer the license server.
 */
class ActivationCleanupTask implements Runnable {

  ActivationCleanupTask(SDKLicensingImpl licensing) {
  }

  @Override
  public void run() {
    SDKLicensingImpl.resetState();
  }
}
