package com.talnolio.javarebel;

/**
 * Wraps each visited class in a new ThreadGroupCleanerAdapter.
 */
class ThreadGroupCleanerFactory implements ClassVisitorWrapper {
  final BeanCacheIntegration config;

  ThreadGroupCleanerFactory(BeanCacheIntegration config) {
    this.config = config;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new ThreadGroupCleanerAdapter(cv);
  }
}
