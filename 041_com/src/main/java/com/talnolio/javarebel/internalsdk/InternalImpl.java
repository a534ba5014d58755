/*
 * Implements Internal by building one instance of each integration when constructed and returning
 * that same instance on every call. It reports CORE_JR6 as the core version.
 */
package com.talnolio.javarebel.internalsdk;

public class InternalImpl implements Internal {
  /**
   * Creating this instance initializes LicenseIntegrationImpl the first time, which runs its
   * static TurnaroundInfo.init.
   */
  private final LicenseIntegration licenseIntegration = new LicenseIntegrationImpl();
  private final PluginIntegration pluginIntegration = new PluginIntegrationImpl();
  private final ClassBytecodeProcessorIntegration classBytecodeProcessorIntegration = new ClassBytecodeProcessorIntegrationImpl();
  
  public LicenseIntegration getLicenseIntegration() {
    return licenseIntegration;
  }

  public PluginIntegration getPluginIntegration() {
    return pluginIntegration;
  }

  @Override
  public ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration() {
    return this.classBytecodeProcessorIntegration;
  }

  @Override
  public CoreVersion getCoreVersion() {
    return CoreVersion.CORE_JR6;
  }  
  

}
