package com.talnolio.javarebel;

/**
 * Wraps each visited class in a fresh AppContextMapClearer; the plugin is only stored.
 */
class AppContextVisitorFactory implements Transformer {
  final AppServerIntegrationPlugin plugin;

  AppContextVisitorFactory(AppServerIntegrationPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public ClassVisitor transform(ClassVisitor visitor) {
    return new AppContextMapClearer(visitor);
  }
}
