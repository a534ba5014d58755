package com.talnolio.javarebel;

class ThreadGroupContextWrapperFactory implements TransformerFactory {

  final IntegrationPlugin owner;

  ThreadGroupContextWrapperFactory(final IntegrationPlugin owner) {
    this.owner = owner;
  }

  @Override
  public ClassBuilder wrap(ClassBuilder builder) {
    // Each call wraps the given builder in a new ThreadGroupContextCacheClearer.
    return new ThreadGroupContextCacheClearer(builder);
  }
}
