/*
 * Both entry points share one flag, so the first call wins and any later full or lite call returns
 * at once.
 */
package com.talnolio.javarebel;

/**
 * Runs either the full or the lite initialization, at most once.
 */
public class RebelInitializer {
  private static volatile boolean initialized = false;

    public static void initializeFull() {
    if (initialized) {
        return;
    }
    // The flag is set before the steps run, so if a step throws, initialization is never retried.
    initialized = true;
    RebelEnvironment.initialize();
    JvmCapabilities.prepare();
    RebelLogger.initialize();
    Banner.install(new BannerHandler());

    Settings.startFull();
  }

  public static void initializeLite() {
    if (initialized) {
        return;
    }
    initialized = true;
    RebelEnvironment.initialize();
    RebelLogger.initialize();
    Banner.install(new BannerHandler());

    Settings.startLite();
  }
}
