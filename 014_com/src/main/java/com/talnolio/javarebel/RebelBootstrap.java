/*
 * init activates RebelConfig and CoreLogger, registers the plugin status report, logs system
 * properties, then calls RebelBootstrap2.install and startAgent. installPreferencesProcessors sets
 * BootState.booted before initialize, so the defineClass hooks that check it are live while
 * initialize runs.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class RebelBootstrap extends RebelBootstrap2 {
  private static final RebelBootstrap INSTANCE = new RebelBootstrap();

  public static void init() {
    RebelConfig.doNothing();
    CoreLogger.initialize();
    RebelConfig.activate();

    BannerPrinter.addReport(new PluginStatusReporter());

    RebelBootstrap2.logSystemProperties();

    RebelBootstrap2.install();
    INSTANCE.startAgent();
  }

  public static void installPreferencesProcessors() {
    BootState.booted = true;
    INSTANCE.initialize();
  }

  @Override
  protected void initialize() {
    super.initialize();

    // package-info classes are never managed
    ConfigurationFactory.getInstance().addExcludeManagedFilter(new PackageInfoFilter());

    DebuggerIntegrationFactory.init();
  }

  @Override
  protected boolean isAgentEnabled() {
    // The agent is off when FeatureSettings.isIbmJ9Java16() holds.
    return !FeatureSettings.isIbmJ9Java16();
  }
}
