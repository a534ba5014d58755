/*
 * Creates a ChangeRecordingClassVisitor around the given cv that reports to the held
 * ClassDescriptorBuilder.
 */
package com.talnolio.javarebel;

final class TransformerAdapter implements ClassVisitorBuilder {
  final ClassDescriptorBuilder collector;
  TransformerAdapter(ClassDescriptorBuilder collector) {
    this.collector = collector;
  }
  public ClassVisitor build(final ClassVisitor cv) { return new ChangeRecordingClassVisitor(collector, cv); }
}
