package com.talnolio.javarebel;

/**
 * Wraps each visited class in a fresh ThreadGroupContextCacheClearer; the plugin is only stored.
 */
class ThreadGroupContextVisitorFactory implements Transformer {

  final AppServerIntegrationPlugin plugin;

  ThreadGroupContextVisitorFactory(AppServerIntegrationPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public ClassVisitor transform(ClassVisitor visitor) {
    return new ThreadGroupContextCacheClearer(visitor);
  }
}
