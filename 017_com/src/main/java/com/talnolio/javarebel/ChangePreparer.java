/*
 * Plugin that plans the file changes at the start of a reload. prepare takes the change set from
 * ChangeSetHolder, calls its prepare, and logs how many milliseconds planning took. Every other
 * lifecycle callback does nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * The first plugin. Acts as entry point for preparing changes.
 */
public class ChangePreparer implements Plugin2 {

  private final ChangeSetHolder changeManager;

  public ChangePreparer(ChangeSetHolder changeManager) {
    this.changeManager = changeManager;
  }

  public int getOrder() {
    // Integer.MIN_VALUE is the lowest order any plugin can return; ReloadDelay returns the
    // highest.
    return Integer.MIN_VALUE;
  }

  public void prepare(PluginContext pluginContext) throws Exception {
    LoggerFactory.getInstance().log("Preparing changes...");
    long ts = System.currentTimeMillis();
    ChangeSetHolder.getChanges(changeManager).prepare();
    long ms = System.currentTimeMillis() - ts;
    LoggerFactory.getInstance().log("Prepared changes in " + ms + " ms");
  }

  public void beforeReload(PluginContext pluginContext) {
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
