/*
 * Gives the transformer pipeline a factory whose wrap places a ThreadGroupCleanerAdapter around
 * the given visitor; it also keeps the plugin configuration it was built with.
 */
package com.talnolio.javarebel;

class ThreadGroupCleanerFactory implements TransformerFactory {
  final JavaRebelIntegrationPlugin config;

  ThreadGroupCleanerFactory(JavaRebelIntegrationPlugin config) {
    this.config = config;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cv) {
    return new ThreadGroupCleanerAdapter(cv);
  }
}
