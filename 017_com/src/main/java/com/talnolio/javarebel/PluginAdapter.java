package com.talnolio.javarebel;

/**
 * Runs a Plugin2 as a version change handler: activate is beforeReload, commit is onReloadBegin,
 * finish is onReloadEnd, a reverted commit is onReloadFailed, and release is afterReload.
 */
class PluginAdapter implements ExtendedPlugin {

  private final Plugin2 plugin;

  PluginAdapter(Plugin2 plugin) {
    this.plugin = plugin;
  }

  public int getOrder() {
    return plugin.getOrder();
  }

  public void prepare(PluginContext ctx) throws Exception {
    plugin.prepare(ctx);
  }

  public void beforeReload(PluginContext ctx) throws Exception {
    plugin.beforeReload(ctx);
  }

  public void onReloadBegin(PluginContext ctx) throws Exception {
    plugin.onReloadBegin(ctx);
  }

  public void onReloadEnd(PluginContext ctx) {
    plugin.onReloadEnd(ctx);
  }

  public void onReloadFailed(PluginContext ctx) {
    plugin.onReloadFailed(ctx);
  }

  public void afterReload(PluginContext ctx) throws Exception {
    plugin.afterReload(ctx);
  }

  public void beforeDeploy(PluginContext ctx) {
  }

  public void afterDeploy(PluginContext ctx) {
  }

  public void activate(PluginContext ctx) throws Exception {
    plugin.beforeReload(ctx);
  }

  public void commit(PluginContext ctx) throws Exception {
    plugin.onReloadBegin(ctx);
  }

  public void finish(PluginContext ctx) {
    plugin.onReloadEnd(ctx);
  }

  public void revertFinish(PluginContext ctx) {
  }

  public void revertCommit(PluginContext ctx) {
    plugin.onReloadFailed(ctx);
  }

  public void revertActivate(PluginContext ctx) {
  }

  public void release(PluginContext ctx) throws Exception {
    plugin.afterReload(ctx);
  }

  public String toString() {
    return plugin.toString();
  }
}
