package com.talnolio.javarebel;

final class CacheProcessorFactory implements ClassVisitorWrapper {
  
  final ClassDescriptorBuilder cache;
  
  CacheProcessorFactory(ClassDescriptorBuilder cache) {
    this.cache = cache;
  }
  
  public BytecodeVisitor transform(BytecodeVisitor next) {
    // Both visitors share one cache; change recording sees each event before the bridge-method
    // visitor.
    return new ChangeRecordingClassVisitor(cache, new BridgeMethodClassVisitor(next, cache));
  }
}
