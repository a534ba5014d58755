package com.talnolio.javarebel;

/**
 * Wraps each visited class in a new ThreadGroupCleanerAdapter.
 */
class ThreadGroupCleanerFactory implements TransformerFactory {
  final BeanCacheIntegration config;

  ThreadGroupCleanerFactory(BeanCacheIntegration config) {
    this.config = config;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new ThreadGroupCleanerAdapter(cv);
  }
}
