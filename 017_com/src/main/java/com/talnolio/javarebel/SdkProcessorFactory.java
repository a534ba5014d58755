/*
 * Keeps the given SDK integration and wraps each next visitor in a class monitor.
 */
package com.talnolio.javarebel;

class SdkProcessorFactory implements ClassVisitorBuilder {

  final SDKIntegrationImpl impl;

  SdkProcessorFactory(SDKIntegrationImpl sdk) {
    impl = sdk;
  }

  public ClassVisitor build(ClassVisitor visitor) {
    return new ClassMonitorVisitor(visitor);
  }
}
