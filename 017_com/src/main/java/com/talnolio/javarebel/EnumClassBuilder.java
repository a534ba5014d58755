/*
 * Builder that wraps the given class visitor in a new EnumVisitor and returns the wrapper.
 */
package com.talnolio.javarebel;

class EnumClassBuilder implements ClassVisitorBuilder {

  private final SDKIntegrationImpl integration;

  EnumClassBuilder(SDKIntegrationImpl integration) {
    this.integration = integration;
  }

  public ClassVisitor build(ClassVisitor in) {
    ClassVisitor out = new EnumVisitor(in);
    return out;
  }

}
