/*
 * Wraps each class visitor passed to wrap in a new ThreadGroupContextCacheClearer and keeps the
 * plugin it was built with.
 */
package com.talnolio.javarebel;

class ThreadGroupContextWrapperFactory implements TransformerFactory {

  final IntegrationPlugin owner;

  ThreadGroupContextWrapperFactory(final IntegrationPlugin owner) {
    this.owner = owner;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor builder) {
    return new ThreadGroupContextCacheClearer(builder);
  }
}
