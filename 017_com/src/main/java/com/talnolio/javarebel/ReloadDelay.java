/*
 * Plugin whose only work is a fixed one-second sleep in beforeReload; if the thread is
 * interrupted, the InterruptedException propagates to the caller.
 */
package com.talnolio.javarebel;

/**
 * The last plugin. Waits a second before the reload goes on.
 */
public class ReloadDelay implements Plugin2 {

  public int getOrder() {
    // Integer.MAX_VALUE is the highest order value, while ChangePreparer uses the lowest.
    return Integer.MAX_VALUE;
  }

  public void prepare(PluginContext pluginContext) {
  }

  public void beforeReload(PluginContext pluginContext) throws Exception {
    int ms = 1000;
    RebelLogger.log("Waiting for " + ms + " ms...");
    Thread.sleep(ms);
  }

  public void onReloadEnd(PluginContext pluginContext) {
  }

  public void onReloadBegin(PluginContext pluginContext) {
  }

  public void onReloadFailed(PluginContext pluginContext) {
  }

  public void afterReload(PluginContext pluginContext) {
  }

}
