package com.talnolio.javarebel;

/**
 * Warmup task; completes once JvmId has been initialized on a pool thread.
 */
final class VersionInfoWarmup implements Runnable {
  public void run() {
    // Reading the field forces class initialization
    final String jvmId = JvmId.jvmId;

  }
}
