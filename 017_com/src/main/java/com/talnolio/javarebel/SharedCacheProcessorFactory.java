/*
 * Wraps the next visitor so that changes are recorded into the ClassDescriptorBuilder passed at
 * construction.
 */
package com.talnolio.javarebel;

final class SharedCacheProcessorFactory implements ClassVisitorBuilder {

  final ClassDescriptorBuilder cache;

  SharedCacheProcessorFactory(ClassDescriptorBuilder cache) {
    this.cache = cache;
  }

  public ClassVisitor build(ClassVisitor visitor) {
    return new ChangeRecordingClassVisitor(cache, visitor);
  }
}
