package com.talnolio.javarebel;

/**
 * Handling the plugin reload lifecycle events.
 */
public interface Plugin2 {

  /**
   * Ranks plugins against each other; ChangePreparer and ReloadDelay take the two int extremes.
   */
  int getOrder();

  void prepare(PluginContext ctx) throws Exception;

  void beforeReload(PluginContext ctx) throws Exception;

  /**
   * Signals that reloading of resources has completed.
   */
  void onReloadEnd(PluginContext ctx);

  /**
   * Signals that reloading of resources will commence.
   */
  void onReloadBegin(PluginContext ctx) throws Exception;

  /**
   * Signals that reloading of resources has failed.
   */
  void onReloadFailed(PluginContext ctx);

  /**
   * RequestBlockingPlugin releases here what it blocked in beforeReload.
   */
  void afterReload(PluginContext ctx) throws Exception;
}
