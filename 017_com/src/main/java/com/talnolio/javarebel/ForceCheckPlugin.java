/*
 * Reload plugin with order 0 whose only action is forcing the reloader to check for changes when a
 * reload begins; every other callback does nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ForceCheckPlugin implements Plugin2 {

  public int getOrder() {
    return 0;
  }

  public void prepare(PluginContext ctx) {
  }

  public void beforeReload(PluginContext ctx) {
  }

  public void afterReload(PluginContext ctx) {
  }

  public void onReloadBegin(PluginContext ctx) {
    ReloaderFactory.getInstance().forceCheck();
  }

  public void onReloadEnd(PluginContext ctx) {
  }

  public void onReloadFailed(PluginContext ctx) {
  }

}
