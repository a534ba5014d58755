package com.talnolio.javarebel;

class EnumClassBuilder implements ClassBuilder {

  private final SDKIntegrationImpl integration;

  EnumClassBuilder(SDKIntegrationImpl integration) {
    this.integration = integration;
  }

  /**
   * Each call wraps the input in a new EnumVisitor.
   */
  public ClassVisitorInput build(ClassVisitorInput in) {
    ClassVisitorInput out = new EnumVisitor(in);
    return out;
  }

}
