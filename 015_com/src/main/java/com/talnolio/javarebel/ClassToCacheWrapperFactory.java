/*
 * Wraps each class visitor passed to wrap in a new ObjectStreamCacheClearer and keeps the plugin
 * it was built with.
 */
package com.talnolio.javarebel;

class ClassToCacheWrapperFactory implements TransformerFactory {

  final IntegrationPlugin owner;

  ClassToCacheWrapperFactory(final IntegrationPlugin owner) {
    this.owner = owner;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor builder) {
    return new ObjectStreamCacheClearer(builder);
  }
}
