package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Only forces the reloader to check for changes during reload. Order is 0 and all other callbacks
 * do nothing.
 */
public class ForceCheckPlugin implements Plugin2 {

  public int getOrder() {
    return 0;
  }

  public void onSetup(PluginContext ctx) {
  }

  public void onBeforeReload(PluginContext ctx) {
  }

  public void onAfterReload(PluginContext ctx) {
  }

  public void onReload(PluginContext ctx) {
    ReloaderFactory.getInstance().forceCheck();
  }

  public void onCleanup(PluginContext ctx) {
  }

  public void onRollback(PluginContext ctx) {
  }

}
