/*
 * Supplies the integration objects by creating one implementation of each up front and returning
 * it from the matching getter, so the getters do no work of their own. The logger implementation
 * comes from the core package rather than from this one.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.LoggerIntegrationImpl;

public class InternalImpl implements Internal {

  /**
   * Each integration is built once, when this object is constructed, and its getter hands back
   * that same instance on every call, so all callers holding one InternalImpl share those
   * instances and whatever state they keep.
   */
  private final LiveAppIntegration liveApp = new LiveAppIntegrationImpl();
  private final LiveReloadIntegration liveReload = new LiveReloadIntegrationImpl();
  private final LiveSourceIntegration liveSource = new LiveSourceIntegrationImpl();
  private final LoggerIntegration logger = new LoggerIntegrationImpl();
  private final RuntimeIntegration runtime = new RuntimeIntegrationImpl();
  private final ServletSourceIntegration servletSource = new ServletSourceIntegrationImpl();
  private final LicenseIntegration licenseIntegration = new LicenseIntegrationImpl();
  private final PluginIntegration pluginIntegration = new PluginIntegrationImpl();
  private final ClassBytecodeProcessorIntegration classBytecodeProcessorIntegration = new ClassBytecodeProcessorIntegrationImpl();

  public LiveAppIntegration getLiveApp() {
    return liveApp;
  }

  public LiveReloadIntegration getLiveReload() {
    return liveReload;
  }

  public LiveSourceIntegration getLiveSource() {
    return liveSource;
  }

  public LoggerIntegration getLogger() {
    return logger;
  }

  public RuntimeIntegration getRuntime() {
    return runtime;
  }

  public ServletSourceIntegration getServletSource() {
    return servletSource;
  }

  public LicenseIntegration getLicenseIntegration() {
    return licenseIntegration;
  }

  public PluginIntegration getPluginIntegration() { return pluginIntegration; }

  public ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration() {
    return classBytecodeProcessorIntegration;
  }
}
