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

  /**
   * The version change steps that HandlerWrapper runs after prepare, in this order, and their
   * reverts; release ends every run.
   */
  void activate(PluginContext ctx) throws Exception;

  void commit(PluginContext ctx) throws Exception;

  void finish(PluginContext ctx) throws Exception;

  void revertFinish(PluginContext ctx) throws Exception;

  void revertCommit(PluginContext ctx) throws Exception;

  void revertActivate(PluginContext ctx) throws Exception;

  void release(PluginContext ctx) throws Exception;
}
