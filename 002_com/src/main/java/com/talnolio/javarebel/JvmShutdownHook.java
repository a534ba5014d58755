package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

/**
 * Shutdown hook that marks the VM as shutting down, so that work started by a dying VM (error
 * reports, class transformations) is skipped.
 */
final class JvmShutdownHook extends Thread {

  JvmShutdownHook(String name) {
    super(name);
  }

  @Override
  public void run() {
    VmBooted.shutdownInProgress = true;
  }
}
