/*
 * Each transform call wraps the given visitor in a new ObjectStreamClassCacheVisitor; the plugin
 * is only stored.
 */
package com.talnolio.javarebel;

class ObjectStreamClassCacheVisitorFactory implements Transformer {
  final AppServerIntegrationPlugin plugin;

  ObjectStreamClassCacheVisitorFactory(AppServerIntegrationPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public ClassVisitor transform(ClassVisitor visitor) {
    return new ObjectStreamClassCacheVisitor(visitor);
  }
}
