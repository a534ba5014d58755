/*
 * Gathers the internal integration services behind one object. Three implementations are created
 * per instance and returned unchanged, while the extended integration comes from
 * IntegrationFactory.
 */
package com.talnolio.javarebel.internalsdk;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class InternalImpl implements Internal {
  private final PluginIntegration pluginIntegration = new PluginIntegrationImpl();
  private final ClassBytecodeProcessorIntegration classBytecodeProcessorIntegration = new ClassBytecodeProcessorIntegrationImpl();
  private final ServletContextIntegration servletContextIntegration = new ServletContextIntegrationImpl();

  @Override
  public PluginIntegration getPluginIntegration() {
    return pluginIntegration;
  }

  @Override
  public ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration() {
    return classBytecodeProcessorIntegration;
  }

  @Override
  public ServletContextIntegration getServletContextIntegration() {
    return servletContextIntegration;
  }

  @Override
  public ExtendedIntegration getExtendedIntegration() {
    // Throws ClassCastException if the factory's instance does not implement ExtendedIntegration.
    return (ExtendedIntegration) IntegrationFactory.getInstance();
  }

  @Override
  public Internal$CoreVersion getCoreVersion() {
    // Always the same fixed version constant.
    return Internal$CoreVersion.CORE_JR5;
  }
}
