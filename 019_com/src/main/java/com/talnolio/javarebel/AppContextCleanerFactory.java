/*
 * Gives the transformer pipeline a factory whose wrap places a CacheClearingClassAdapter around
 * the given visitor; it also keeps the plugin configuration it was built with.
 */
package com.talnolio.javarebel;

class AppContextCleanerFactory implements TransformerFactory {
  final JavaRebelIntegrationPlugin config;

  AppContextCleanerFactory(JavaRebelIntegrationPlugin config) {
    this.config = config;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new CacheClearingClassAdapter(cv);
  }
}
