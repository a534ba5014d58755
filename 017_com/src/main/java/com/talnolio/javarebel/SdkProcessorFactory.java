package com.talnolio.javarebel;

class SdkProcessorFactory implements ClassVisitorWrapper {

  final SDKIntegrationImpl impl;

  SdkProcessorFactory(SDKIntegrationImpl sdk) {
    impl = sdk;
  }

  public BytecodeVisitor transform(BytecodeVisitor visitor) {
    // Each call wraps the given visitor in a new ClassMonitorVisitor.
    return new ClassMonitorVisitor(visitor);
  }
}
