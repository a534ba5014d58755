/*
 * A class transformer that wraps the next visitor in a new IntegrationClassVisitor each time wrap
 * is called. It holds the integration it was built with.
 */
package com.talnolio.javarebel;

class IntegrationWrapperFactory implements ClassTransformer {
  private final SDKIntegrationImpl integration;

  IntegrationWrapperFactory(SDKIntegrationImpl integration) {
    this.integration = integration;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    return new IntegrationClassVisitor(next);
  }
}
