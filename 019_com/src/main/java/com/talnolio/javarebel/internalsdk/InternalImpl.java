/*
 * Acts as the registry of integration objects that InternalFactory creates once. Each field is
 * built together with the instance and returned unchanged by its getter, so all callers of one
 * instance share the same objects. Live app and live reload are not provided here, and asking for
 * either throws. The extended integration is the only one looked up on demand instead of stored.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderReflection;
import com.talnolio.javarebel.LogFileIntegration;
import com.talnolio.javarebel.XRebelIntegration;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class InternalImpl implements Internal {

  private final LiveSourceIntegration liveSource = new LiveSourceIntegrationImpl();

  private final LoggerIntegration logger = new LogFileIntegration();

  private final RuntimeIntegration runtime = new RuntimeIntegrationImpl();

  private final ServletSourceIntegration servletSource = new ServletSourceIntegrationImpl();

  private final LicenseIntegration license = new LicenseIntegrationImpl();

  private final ToolbarIntegration toolbar = new XRebelIntegration();

  private final PluginIntegration pluginIntegration = new PluginIntegrationImpl();

  private final ClassBytecodeProcessorIntegration classBytecodeProcessor =
    new ClassBytecodeProcessorIntegrationImpl();

  private final ClassLoaderStoreIntegration classLoaderStore = new ClassLoaderStoreIntegrationImpl();

  /**
   * The method reference is the whole implementation, so the interface's single method forwards
   * straight to ClassLoaderReflection.findLoadedClass.
   */
  private final InternalIntegration internalIntegration = ClassLoaderReflection::findLoadedClass;

  @Override
  public LiveAppIntegration getLiveApp() {
    // Callers must not request this integration; every call throws, with no fallback object.
    throw new UnsupportedOperationException();
  }

  @Override
  public LiveReloadIntegration getLiveReload() {
    // Same as the live app getter: this integration is never available from this implementation.
    throw new UnsupportedOperationException();
  }

  @Override
  public LiveSourceIntegration getLiveSource() {
    return liveSource;
  }

  @Override
  public LoggerIntegration getLogger() {
    return logger;
  }

  @Override
  public RuntimeIntegration getRuntime() {
    return runtime;
  }

  @Override
  public ServletSourceIntegration getServletSource() {
    return servletSource;
  }

  @Override
  public LicenseIntegration getLicenseIntegration() {
    return license;
  }

  public ToolbarIntegration getToolbarIntegration() {
    return toolbar;
  }

  @Override
  public PluginIntegration getPluginIntegration() {
    return pluginIntegration;
  }

  @Override
  public ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration() {
    return classBytecodeProcessor;
  }

  @Override
  public ClassLoaderStoreIntegration getClassLoaderStoreIntegration() {
    return classLoaderStore;
  }

  /**
   * Not cached: the agent's Integration (SDKIntegrationImpl) from IntegrationFactory on each call.
   */
  @Override
  public ExtendedIntegration getExtendedIntegration() {
    // If the factory's instance does not implement ExtendedIntegration, the cast throws
    // ClassCastException on each call.
    return (ExtendedIntegration) IntegrationFactory.getInstance();
  }

  @Override
  public InternalIntegration getInternalIntegration() {
    return internalIntegration;
  }
}
