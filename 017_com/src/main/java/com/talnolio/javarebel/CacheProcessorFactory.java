/*
 * Records changes and handles bridge methods in front of the next visitor, with both steps using
 * one shared ClassDescriptorBuilder.
 */
package com.talnolio.javarebel;

final class CacheProcessorFactory implements ClassVisitorBuilder {
  
  final ClassDescriptorBuilder cache;
  
  CacheProcessorFactory(ClassDescriptorBuilder cache) {
    this.cache = cache;
  }
  
  public ClassVisitor build(ClassVisitor next) {
    return new ChangeRecordingClassVisitor(cache, new BridgeMethodClassVisitor(next, cache));
  }
}
