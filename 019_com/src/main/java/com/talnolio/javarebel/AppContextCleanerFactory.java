package com.talnolio.javarebel;

/**
 * Wraps each visited class in a new CacheClearingClassAdapter.
 */
class AppContextCleanerFactory implements TransformerFactory {
  final BeanCacheIntegration config;

  AppContextCleanerFactory(BeanCacheIntegration config) {
    this.config = config;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new CacheClearingClassAdapter(cv);
  }
}
