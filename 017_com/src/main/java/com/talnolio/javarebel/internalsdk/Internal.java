/*
 * Gathers the integration points the program needs from the agent internals behind one accessor
 * interface, with one getter per concern: applications, reloading, sources, logging, runtime info,
 * servlet sources, licensing, plugins, bytecode processing and others.
 */
package com.talnolio.javarebel.internalsdk;

/**
 * Contains implementation that is bound to JavaRebel/LiveRebel internals.
 */
public interface Internal {
  LiveAppIntegration getLiveApp();
  LiveReloadIntegration getLiveReload();
  LiveSourceIntegration getLiveSource();
  LoggerIntegration getLogger();
  RuntimeIntegration getRuntime();
  ServletSourceIntegration getServletSource();
  LicenseIntegration getLicenseIntegration();
  PluginIntegration getPluginIntegration();
  ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration();
  ClassLoaderStoreIntegration getClassLoaderStoreIntegration();
  ToolbarIntegration getToolbarIntegration();
  ExtendedIntegration getExtendedIntegration();
  InternalIntegration getInternalIntegration();
}
