/*
 * Groups access to the license, plugin and bytecode-processor integrations, and reports which core
 * version is running.
 */
package com.talnolio.javarebel.internalsdk;

/**
 *	JavaRebel SDK/Integration internals.
 */
public interface Internal {
  LicenseIntegration getLicenseIntegration();
  PluginIntegration getPluginIntegration();
  ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration();
  public CoreVersion getCoreVersion();

  public enum CoreVersion {
    CORE_JR5, CORE_JR6;
  }
}
