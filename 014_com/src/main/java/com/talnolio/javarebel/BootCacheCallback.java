/*
 * Runs once the application's main method has been called: it loads boot plugins, regenerates the
 * boot class cache when needed, and then ends the JVM in both cases.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.AfterMainCallback;

final class BootCacheCallback implements AfterMainCallback {
  final CoreLogger logger;
  final Instrumentation instrumentation;

  BootCacheCallback(CoreLogger logger, Instrumentation instrumentation) {
    this.logger = logger;
    this.instrumentation = instrumentation;
  }

  @Override
  public void afterMainCalled() {
    PluginManager.loadBootPlugins();

    logger.infoEcho("JRebel is now building a boot class cache.");
    logger.infoEcho("This will only happen on this first run, or after manually deleting the rebel boot jar.");
    new BootstrapManager(instrumentation).regenerateIfNeeded();
    // Boolean.getBoolean is true only when this system property is set to "true" (any case); that
    // run exits with status 0, and any other run exits with 1 after the restart notice.
    boolean starting = Boolean.getBoolean("rebel.griffin.bootstrap_run");
    if (!starting) {
      logger.infoEcho("System will exit now, please restart the application to run with JRebel enabled.");
    }
    System.exit(starting ? 0 : 1);
  }
}
