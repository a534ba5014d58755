package com.talnolio.javarebel;

class ToolbarTransformerFactory implements TransformerFactory {

  final XRebelIntegration integration;

  ToolbarTransformerFactory(XRebelIntegration integration) {
    this.integration = integration;
  }

  /**
   * Each class gets its own visitor. The integration reference is not passed on.
   */
  public ClassEmitter create(final ClassEmitter next) {
    return new ToolbarClassVisitor(next);
  }

}
