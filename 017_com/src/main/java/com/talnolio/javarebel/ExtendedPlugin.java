package com.talnolio.javarebel;

/**
 * A plugin that is also notified around full redeployments of the application.
 */
public interface ExtendedPlugin extends Plugin2 {

  /**
   * Notifies the plugin that full redeployment is going to take place.
   */
  void beforeDeploy(PluginContext pluginContext) throws Exception;

  /**
   * Notifies the plugin that full redeployment has completed.
   */
  void afterDeploy(PluginContext pluginContext) throws Exception;
}
