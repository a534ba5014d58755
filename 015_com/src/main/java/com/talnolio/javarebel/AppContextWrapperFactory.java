/*
 * Wraps each class visitor passed to wrap in a new AppContextMapClearer and keeps the plugin it
 * was built with.
 */
package com.talnolio.javarebel;

class AppContextWrapperFactory implements TransformerFactory {

  final IntegrationPlugin owner;

  AppContextWrapperFactory(final IntegrationPlugin owner) {
    this.owner = owner;
  }

  @Override
  public ClassVisitor wrap(ClassVisitor builder) {
    return new AppContextMapClearer(builder);
  }
}
