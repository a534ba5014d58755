/*
 * Puts a new ToolbarClassVisitor in front of whatever visitor each wrap call is given.
 */
package com.talnolio.javarebel;

class ToolbarTransformerFactory implements TransformerFactory {

  final XRebelIntegration integration;

  ToolbarTransformerFactory(XRebelIntegration integration) {
    this.integration = integration;
  }

  public ClassVisitor wrap(final ClassVisitor next) {
    return new ToolbarClassVisitor(next);
  }

}
